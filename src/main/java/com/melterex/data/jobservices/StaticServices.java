/*
 * Data source whose getData and getMetaData both build a StaticUtils from the source and request,
 * then let its fillBuffer push rows to the consumer. Any exception is logged and the stream is
 * closed with "STOP".
 */
package com.melterex.data.jobservices;

import com.melterex.data.utility.StaticUtils;
import com.aivhub.data.dao.CommonDatasource;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class StaticServices implements CommonDatasource, Serializable {
    public String name() {
        return "staticData";
    }

    @Override
    public void getData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid) {
        try {
            int recordLimit = details.getRecordLimit();
            List<MetaData> metaData = details.getMetaData() != null ? details.getMetaData() : null;
            List<String> colRequested = source.getRequiredCols();
            StaticUtils par = new StaticUtils(source, colRequested, source.getName(), metaData, details.isMetaFlag(),details,traceid);
            // The source type, dept code and trace id come from details and source rather than
            // from this method's own parameters. On success no "STOP" is sent here, so any end
            // marker must come from fillBuffer.
            par.fillBuffer(consumer, source.getType() != null?source.getType():null,recordLimit,details.getDeptCode(),details.getTraceid());
        } catch (Exception e) {
            // The log entry is attributed to StaticUtils.class and carries the caller's trace id
            // and dept code.
            AuditLoggerUtil.log(6, 2, StaticUtils.class, e.getMessage(), traceid, deptCode, e);
            consumer.accept("STOP");
            return;
        }
    }

    @Override
    public void getMetaData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info, Consumer<Object> consumer,String deptCode,String traceid) {
        try {
            int recordLimit = details.getRecordLimit();
            List<MetaData> metaData = details.getMetaData() != null ? details.getMetaData() : null;
            List<String> colRequested = source.getRequiredCols();
            StaticUtils par = new StaticUtils(source, colRequested, source.getName(), metaData, details.isMetaFlag(),details,traceid);
            // Repeats getData's steps exactly, so metadata and data requests produce the same
            // stream; a change to one should be copied to the other.
            par.fillBuffer(consumer, source.getType() != null?source.getType():null,recordLimit,details.getDeptCode(),details.getTraceid());
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, StaticUtils.class, e.getMessage(), traceid, deptCode, e);
            consumer.accept("STOP");
            return;
        }
    }

    public Map<String, Object> getDataSourceDetails(Map<String, Object> data, Map<String, Object> extra_info) {
        return Map.of();
    }

    public Map<String, Object> testConnection(Map<String, Object> data) {
        return Map.of();
    }

}
