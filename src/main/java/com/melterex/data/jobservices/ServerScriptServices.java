/*
 * Serves as a dataset source that POSTs a JSON request to a remote script server and hands the
 * decoded reply to a caller-supplied consumer instead of returning it. getData and getMetaData
 * build the same body from the dataset details and source, send it with a client created for that
 * call, then decode the reply by its first non-blank character into a Map, a List or the raw
 * String. Each outcome, whether a payload or a logged failure, is followed by the string "STOP"
 * sent to the consumer. The other interface methods return empty values without any network call.
 */
package com.melterex.data.jobservices;

import com.aivhub.data.dao.CommonDatasource;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.logs.AuditLoggerUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Holds no fields, so calls share no state and each request opens and closes its own HTTP client.
 */
public class ServerScriptServices implements CommonDatasource, Serializable {
    @Override
    public String name() {
        return "";
    }

    @Override
    public void getData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid) {
        // Closed in the finally block, so the connection is released on both the success and the
        // exception paths.
        CloseableHttpClient httpc = HttpClients.createDefault();

        try {
            details.getRecordLimit();
            source.getRequiredCols();

            Map<String, Object> paramValues = new HashMap<>();
            // Parameter values go out only for sources of type "ParameterDataset". Any other type
            // keeps the empty map, which is serialized as an empty "paramValues" object.
            if("ParameterDataset".equals(source.getType())){
                paramValues = details.getParamValues();
            }
            // A value of -1 means that the key is left out of the body. For example, limit 100 and
            // offset -1 produce a body with "limit":100 and no "offset" key.
            int limit = details.getLimit();
            int offset = details.getOffset();

            HttpPost httppost = new HttpPost(details.getServerurl());

            JSONObject bdy = new JSONObject();
            bdy.put("file_path", source.getFilePath());
            bdy.put("advance_script_class", source.getAdvanceScriptInfo());
            if (limit != -1) {
                bdy.put("limit", limit);
            }
            if (offset != -1) {
                bdy.put("offset", offset);
            }
            bdy.put("paramValues", new JSONObject(paramValues));
            // The JSON text is encoded explicitly as UTF-8, matching the JSON Content-type header
            // set below.
            StringEntity entity = new StringEntity(bdy.toString(), StandardCharsets.UTF_8);

            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");
            httppost.setEntity(entity);
            // The HTTP status code is not inspected. An error body from the server is decoded and
            // passed to the consumer the same way as a successful one.
            HttpResponse response = httpc.execute(httppost);
            // getFirstHeader returns null when the reply has no Content-Type. The resulting
            // exception falls to the outer catch, which logs it and sends only "STOP".
            String contentType = response.getFirstHeader("Content-Type").getValue();
            // Both branches decode the body the same way. The content type only decides whether a
            // failure is caught by the extra handler here or by the outer one.
            if(contentType.contains("application/json")) {
                String resp = EntityUtils.toString(response.getEntity());
                try {
                    // The reply is dispatched on its first non-blank character: "{" becomes a Map,
                    // "[" becomes a List, and anything else stays a String. For example, " [1,2]"
                    // trims to "[1,2]" and arrives as a List of two numbers.
                    if (resp.trim().startsWith("{")) {
                        try {
                            Map<String, Object> parsed = (resp != null) ? new ObjectMapper().readValue(resp, new TypeReference<Map<String, Object>>() {}) : null;
                            consumer.accept(parsed);
                            // "STOP" comes after the payload so the consumer can tell that no more
                            // data follows this single object.
                            consumer.accept("STOP");
                        } catch (Exception e) {
                            // A body that starts like JSON but fails to parse produces no payload,
                            // only the log entry and "STOP".
                            AuditLoggerUtil.log(6, 2, ServerScriptServices.class, "Dataset calling went wrong", traceid, deptCode, e);
                            consumer.accept("STOP");
                        }
                    } else if (resp.trim().startsWith("[")){
                        try {
                            List<Object> parsed = (resp != null) ? new ObjectMapper().readValue(resp, new TypeReference<List<Object>>() {}) : null;
                            consumer.accept(parsed);
                            consumer.accept("STOP");
                        } catch (Exception e) {
                            AuditLoggerUtil.log(6, 2, ServerScriptServices.class, "Dataset calling went wrong", traceid, deptCode, e);
                            consumer.accept("STOP");
                        }
                    } else {
                        // Plain text, including an empty body, is passed on unchanged as a String.
                        consumer.accept(resp);
                        consumer.accept("STOP");
                    }
                } catch (Exception e) {
                    AuditLoggerUtil.log(6, 2, ServerScriptServices.class,"Dataset calling went wrong", traceid, deptCode, e);
                    consumer.accept("STOP");
                }
            } else {
                String resp = EntityUtils.toString(response.getEntity());
                // This path has no extra handler around the dispatch, so any error outside the two
                // parse blocks goes to the outer catch.
                if (resp.trim().startsWith("{")) {
                    try {
                        Map<String, Object> parsed = (resp != null) ? new ObjectMapper().readValue(resp, new TypeReference<Map<String, Object>>() {}) : null;
                        consumer.accept(parsed);
                        consumer.accept("STOP");
                    } catch (Exception e) {
                        AuditLoggerUtil.log(6, 2, ServerScriptServices.class,"Dataset calling went wrong", traceid, deptCode, e);
                        consumer.accept("STOP");
                    }
                } else if (resp.trim().startsWith("[")){
                    try {
                        List<Object> parsed = (resp != null) ? new ObjectMapper().readValue(resp, new TypeReference<List<Object>>() {}) : null;
                        consumer.accept(parsed);
                        consumer.accept("STOP");
                    } catch (Exception e) {
                        AuditLoggerUtil.log(6, 2, ServerScriptServices.class, "Dataset calling went wrong", traceid, deptCode, e);
                        consumer.accept("STOP");
                    }
                } else {
                    consumer.accept(resp);
                    consumer.accept("STOP");
                }
            }
        } catch (Exception e) {
            // Catches request building, connection and read failures. The exception's own message
            // is logged here rather than the fixed text used by the inner handlers.
            AuditLoggerUtil.log(6, 2, ServerScriptServices.class, e.getMessage(), traceid, deptCode, e);
            consumer.accept("STOP");
        } finally {
            try {
                // If closing fails, a second "STOP" can reach the consumer after the one already
                // sent, so consumers may see the marker twice.
                httpc.close();
            } catch (Exception e) {
                AuditLoggerUtil.log(6, 2, ServerScriptServices.class, e.getMessage(), traceid, deptCode, e);
                consumer.accept("STOP");
            }
        }
    }

    @Override
    public void getMetaData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid) {
        // A separate client is created for this call and closed in the finally block, as in
        // getData.
        CloseableHttpClient httpc = HttpClients.createDefault();
        try {
            details.getRecordLimit();
            source.getRequiredCols();
            HttpPost httppost = new HttpPost(details.getServerurl());
            JSONObject bdy = new JSONObject();

            Map<String, Object> paramValues = new HashMap<>();
            // Only "ParameterDataset" sources carry parameter values; every other type sends an
            // empty "paramValues" object.
            if("ParameterDataset".equals(source.getType())){
                paramValues = details.getParamValues();
            }
            int limit = details.getLimit();
            int offset = details.getOffset();
            bdy.put("file_path", source.getFilePath());
            bdy.put("advance_script_class", source.getAdvanceScriptInfo());
            // Limit and offset follow the same -1 rule as in getData: a value of -1 leaves that
            // key out of the body.
            if (limit != -1) {
                bdy.put("limit", limit);
            }
            if (offset != -1) {
                bdy.put("offset", offset);
            }
            bdy.put("paramValues", new JSONObject(paramValues));
            StringEntity entity = new StringEntity(bdy.toString(), StandardCharsets.UTF_8);

            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");
            httppost.setEntity(entity);
            HttpResponse response = httpc.execute(httppost);
            String contentType = response.getFirstHeader("Content-Type").getValue();
            // The content-type check only changes which handler catches a failure; the
            // first-character dispatch below is the same in both branches.
            if(contentType.contains("application/json")) {
                String resp = EntityUtils.toString(response.getEntity());
                try {
                    if (resp.trim().startsWith("{")) {
                        try {
                            Map<String, Object> parsed = (resp != null) ? new ObjectMapper().readValue(resp, new TypeReference<Map<String, Object>>() {}) : null;
                            consumer.accept(parsed);
                            consumer.accept("STOP");
                        } catch (Exception e) {
                            AuditLoggerUtil.log(6, 2, ServerScriptServices.class, "Dataset calling went wrong", traceid, deptCode, e);
                            consumer.accept("STOP");
                        }
                    } else if (resp.trim().startsWith("[")){
                        try {
                            List<Object> parsed = (resp != null) ? new ObjectMapper().readValue(resp, new TypeReference<List<Object>>() {}) : null;
                            consumer.accept(parsed);
                            consumer.accept("STOP");
                        } catch (Exception e) {
                            AuditLoggerUtil.log(6, 2, ServerScriptServices.class, "Dataset calling went wrong", traceid, deptCode, e);
                            consumer.accept("STOP");
                        }
                    } else {
                        consumer.accept(resp);
                        consumer.accept("STOP");
                    }
                } catch (Exception e) {
                    AuditLoggerUtil.log(6, 2, ServerScriptServices.class,"Dataset calling went wrong", traceid, deptCode, e);
                    consumer.accept("STOP");
                }
            } else {
                String resp = EntityUtils.toString(response.getEntity());
                if (resp.trim().startsWith("{")) {
                    try {
                        Map<String, Object> parsed = (resp != null) ? new ObjectMapper().readValue(resp, new TypeReference<Map<String, Object>>() {}) : null;
                        consumer.accept(parsed);
                        consumer.accept("STOP");
                    } catch (Exception e) {
                        AuditLoggerUtil.log(6, 2, ServerScriptServices.class,"Dataset calling went wrong", traceid, deptCode, e);
                        consumer.accept("STOP");
                    }
                } else if (resp.trim().startsWith("[")){
                    try {
                        List<Object> parsed = (resp != null) ? new ObjectMapper().readValue(resp, new TypeReference<List<Object>>() {}) : null;
                        consumer.accept(parsed);
                        consumer.accept("STOP");
                    } catch (Exception e) {
                        AuditLoggerUtil.log(6, 2, ServerScriptServices.class, "Dataset calling went wrong", traceid, deptCode, e);
                        consumer.accept("STOP");
                    }
                } else {
                    consumer.accept(resp);
                    consumer.accept("STOP");
                }
            }
        } catch (Exception e) {
            // A failure here is logged and followed by "STOP" with no payload, matching getData's
            // outer handler.
            AuditLoggerUtil.log(6, 2, ServerScriptServices.class, e.getMessage(), traceid, deptCode, e);
            consumer.accept("STOP");
        } finally {
            try {
                httpc.close();
            } catch (Exception e) {
                AuditLoggerUtil.log(6, 2, ServerScriptServices.class, e.getMessage(), traceid, deptCode, e);
                consumer.accept("STOP");
            }
        }
    }

    @Override
    public Map<String,Object> getDataSourceDetails(Map<String, Object> data, Map<String, Object> extra_info){
        return Map.of();
    }

    @Override
    public Map<String,Object> testConnection(Map<String, Object> data){
        return Map.of();
    }
}
