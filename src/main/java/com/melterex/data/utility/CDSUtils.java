/*
 * Streams a dataset stored as a JSON file at the source's file path into a caller's consumer,
 * leaving the reading to JsonDatasetReader. The constructor captures the source, the requested
 * columns, the metadata and the dataset details, and fillBuffer hands them to the reader. If the
 * file is missing or any step throws, fillBuffer logs it and sends the marker "STOP" to the
 * consumer.
 */
package com.melterex.data.utility;

import com.melterex.data.services.JsonDatasetReader;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Consumer;

public class CDSUtils implements Serializable {

	private DatasetDetails dsdetails;
	private List<String> colRequested;
	private String sourceName;
	private List<MetaData> metadataIN;
	private boolean metaFlag;
	private String hdsName;
	private String uName;
	private String query;
	final DatasetDetails.Source source;
	boolean isAdvanceScript;

	/**
	 * hdsName is stored as sourceName, and that is the source name fillBuffer passes to the
	 * reader.
	 */
	public CDSUtils(DatasetDetails.Source source, List<String> colRequested, String hdsName, List<MetaData> metadataIN,
			boolean metaFlag, final DatasetDetails details,final String traceid) {
		super();
		this.dsdetails = details;
		this.colRequested = colRequested;
		this.sourceName = hdsName;
		this.metadataIN = metadataIN;
		this.metaFlag = metaFlag;
		this.uName = source.getuName() != null ? source.getuName() : null;
		this.query = source.getNewquery();
		this.source = source;
		this.isAdvanceScript = source.getisAdvanceScript();
	}

	public void fillBuffer(final Consumer<Object> buf,String executedFrom,int recordLimit,String deptCode,final String traceid) {
		try {
			String dmlcdsPath = source.getFilePath();			
			// A missing file ends the stream with "STOP" instead of an exception, so the consumer
			// still gets an end marker.
			if (!Files.exists(Paths.get(dmlcdsPath))) {
				AuditLoggerUtil.log(6, 2,
						CDSUtils.class, "CDS dosen't exists ", traceid,deptCode, null);
				buf.accept("STOP");
				return;
			}
            // The reader pushes records into buf itself, and this method adds nothing after it
            // returns.
            new JsonDatasetReader().iterateJSON(buf,source,this.dsdetails, dmlcdsPath, this.metadataIN, this.colRequested, this.sourceName, this.metaFlag,recordLimit ,deptCode,traceid);
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2,
					CDSUtils.class, e.getMessage(), traceid,deptCode, e);
			buf.accept("STOP");
		}

	}
	
}
