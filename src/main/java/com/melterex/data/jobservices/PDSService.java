package com.melterex.data.jobservices;

import com.melterex.data.utility.PDSUtils;
import com.aivhub.data.dao.CommonDatasource;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Data source for the "pds" type; reads through PDSUtils and pushes each result into the consumer,
 * every call ending with one "STOP" marker.
 */
public class PDSService implements CommonDatasource, Serializable {


    public String name() {
        return "pds";
    }

    @Override
    public void getData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid) {
        try {
            int recordLimit = details.getRecordLimit();
            List<MetaData> metaData = details.getMetaData() != null ? details.getMetaData() : null;

            List<String> colRequested = source.getRequiredCols();
            PDSUtils par = new PDSUtils(source, colRequested, source.getName(), metaData, details.isMetaFlag(), details, traceid);
            // The source's type is passed through unchanged, null included.
            // fillBuffer ends the stream with "STOP", which tells the consumer it is finished.
            par.fillBuffer(consumer,source.getType() != null ? source.getType() : null , recordLimit, details.getDeptCode(), details.getTraceid());

        } catch (Exception e) {
            // A failure before fillBuffer is logged rather than rethrown, and "STOP" still follows
            // so the consumer is never left waiting.
            AuditLoggerUtil.log(6, 2, PDSService.class,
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
            PDSUtils par = new PDSUtils(source, colRequested, source.getName(), metaData, details.isMetaFlag(), details, traceid);
            par.fillBuffer(consumer, source.getType() != null ? source.getType() : null, recordLimit, details.getDeptCode(), details.getTraceid());

        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, PDSService.class,
                    e.getMessage(), traceid, deptCode, e);
            consumer.accept("STOP");
        }
    }

    /**
     * Returns an empty immutable map; callers must not add to it.
     */
    public Map<String, Object> getDataSourceDetails(Map<String, Object> datasource, Map<String, Object> settings) {
        return Map.of();
    }

    public Map<String, Object> testConnection(Map<String, Object> datasource) {
        return Map.of();
    }


}
