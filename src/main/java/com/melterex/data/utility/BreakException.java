package com.melterex.data.utility;

import com.melterex.data.services.AivEtlObjects;
import com.aivhub.data.dao.PipelineDetails;
import com.aivhub.logs.AuditLoggerUtil;

public class BreakException extends RuntimeException {

	private static final long serialVersionUID = 1L;
public BreakException(PipelineDetails pipeline,Exception e) {
	super(e);
	AuditLoggerUtil.log(1, 1,BreakException.class, e.getMessage(), "BREAK","BREAK", e);
// Logs the cause, then drops this pipeline's entries, when it is given one, from both shared meta
// registries, so constructing the exception also performs the cleanup.
if (pipeline != null) {
AivEtlObjects.allMeta.remove(pipeline.getMetaIndex());
AivEtlObjects.finalMeta.remove(pipeline.getFinalMeta());
}
}
}
