/*
 * Adapts a dataset request to CDSUtils, which produces the output and pushes it to the caller's
 * consumer. getData and getMetaData run the same steps: read the record limit, metadata and
 * required columns from the dataset details and source, build a CDSUtils, then call fillBuffer.
 * Any exception is logged through AuditLoggerUtil and the string "STOP" is passed to the consumer.
 * The connection-detail and connection-test methods return empty maps.
 */
package com.melterex.data.jobservices;

import com.melterex.data.utility.CDSUtils;
import com.aivhub.data.dao.CommonDatasource;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.DatasetDetails.Source;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class CDSServices implements CommonDatasource, Serializable {

	/**
	 * Fixed identifier "cds" for this datasource implementation.
	 */
	public String name() {
		return "cds";
	}

	@Override
	public void getData(DatasetDetails details, Source source, Map<String, Object> extra_info,
			Consumer<Object> consumer, String deptCode, String traceid) {
		try {

			int recordLimit = details.getRecordLimit();
			List<MetaData> metaData = details.getMetaData() != null ? details.getMetaData() : null;
			List<String> colRequested = source.getRequiredCols();

			CDSUtils par = new CDSUtils(source, colRequested, source.getName(), metaData, details.isMetaFlag(),
					details, traceid);
			// The department code and trace id given to fillBuffer come from the details object;
			// the method's own deptCode and traceid arguments are used only when logging a
			// failure.
			par.fillBuffer(consumer, source.getType() != null ? source.getType() : null, recordLimit,
					details.getDeptCode(), details.getTraceid());

		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, CDSServices.class,
					e.getMessage(), traceid, deptCode, e);
			// On failure the consumer receives the string "STOP" instead of further output.
			consumer.accept("STOP");
		}
	}

	/**
	 * Same steps as getData; CDSUtils is also given details.isMetaFlag(), so the flag rather than
	 * the method chosen decides what is produced.
	 */
	@Override
	public void getMetaData(DatasetDetails details, Source source, Map<String, Object> extra_info,
			Consumer<Object> consumer, String deptCode, String traceid) {

		try {

			int recordLimit = details.getRecordLimit();
			List<MetaData> metaData = details.getMetaData() != null ? details.getMetaData() : null;
			List<String> colRequested = source.getRequiredCols();

			CDSUtils par = new CDSUtils(source, colRequested, source.getName(), metaData, details.isMetaFlag(),
					details, traceid);
			par.fillBuffer(consumer, source.getType() != null ? source.getType() : null, recordLimit,
					details.getDeptCode(), details.getTraceid());

		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, CDSServices.class,
					e.getMessage(), traceid, deptCode, e);
			consumer.accept("STOP");
		}
	}

	/**
	 * Both of the remaining methods return the immutable empty map from Map.of().
	 */
	public Map<String, Object> getDataSourceDetails(Map<String, Object> data, Map<String, Object> extra_info) {
		return Map.of();
	}

	public Map<String, Object> testConnection(Map<String, Object> data) {
		return Map.of();
	}
}
