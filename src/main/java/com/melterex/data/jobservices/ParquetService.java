/*
 * Parquet-backed data source: both the data and metadata requests build a ParquetUtils reader from
 * the dataset details and the source, let it fill the consumer, then send the "STOP" string. A
 * failure in that sequence is written to the audit log and answered with "STOP" instead of an
 * exception, so a caller waiting on the consumer gets an end marker rather than a thrown error.
 */
package com.melterex.data.jobservices;

import com.melterex.data.utility.ParquetUtils;
import com.aivhub.data.dao.CommonDatasource;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ParquetService implements CommonDatasource, Serializable {


    public String name() {
        return "parquet";
    }

    @Override
    public void getData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid) {
        try {
            int recordLimit = details.getRecordLimit();
            List<MetaData> metaData = details.getMetaData() != null ? details.getMetaData() : null;

            List<String> colRequested = source.getRequiredCols();
            // The record limit, requested columns, source name, metadata and meta flag all go to
            // the reader; the ternaries on metadata and type pass null through unchanged.
            ParquetUtils par = new ParquetUtils(source, colRequested, source.getName(), metaData, details.isMetaFlag(), details, traceid);
                    par.fillBuffer(consumer,source.getType() != null ? source.getType() : null , recordLimit, details.getDeptCode(), details.getTraceid());
            // Sent only after fillBuffer returns normally; on failure the catch below sends it
            // instead.
            consumer.accept("STOP");

        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, ParquetService.class,
                    e.getMessage(), traceid, deptCode, e);
            consumer.accept("STOP");
        }
    }

    @Override
    public void getMetaData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid) {
        try {
            int recordLimit = details.getRecordLimit();
            List<MetaData> metaData = details.getMetaData() != null ? details.getMetaData() : null;

            List<String> colRequested = source.getRequiredCols();
            ParquetUtils par = new ParquetUtils(source, colRequested, source.getName(), metaData, details.isMetaFlag(), details, traceid);
            // Identical to getData step for step; keep the two in line when changing either.
            par.fillBuffer(consumer, source.getType() != null ? source.getType() : null, recordLimit, details.getDeptCode(), details.getTraceid());
            consumer.accept("STOP");

        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, ParquetService.class,
                    e.getMessage(), traceid, deptCode, e);
            consumer.accept("STOP");
        }
    }

    /**
     * Returns an empty immutable map; no details are looked up and no connection test is made for
     * this source.
     */
    public Map<String, Object> getDataSourceDetails(Map<String, Object> datasource, Map<String, Object> settings) {
        return Map.of();
    }

    public Map<String, Object> testConnection(Map<String, Object> datasource) {
        return Map.of();
    }


}
