/*
 * Adapts the shared JSON parsing in JsonCommon to the CommonDatasource contract. getData streams
 * records from the file at source.getFilePath() into the consumer. getMetaData samples the same
 * file to infer columns. Both end by sending the string "STOP" to the consumer as an end marker,
 * and the remaining detail and connection methods return empty maps.
 */
package com.melterex.data.jobservices;

import com.melterex.data.utils.JsonCommon;
import com.aivhub.data.dao.CommonDatasource;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.logs.AuditLoggerUtil;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import java.io.Serializable;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.stereotype.Service;

/**
 * JSON datasource service using the Jackson Streaming API.
 * Arrays of records are streamed element by element.
 */
@Service
public class JsonService implements CommonDatasource, Serializable {
    
    private static final int SAMPLE_SIZE = 10000;
    /**
     * One mapper is shared by every instance of this class. The static block below configures it
     * once: property names match without regard to case, and unknown properties are ignored on any
     * deserialization through it.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    static {
        objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
    // Method to convert camelCase with Jackson
    private String encodeCamelCaseWithJackson(Map<String, Object> data) throws Exception {
        // This sets the naming strategy on the shared static mapper, so the change stays in effect
        // for every later use of objectMapper in this class, not just this call.
        objectMapper.setPropertyNamingStrategy(PropertyNamingStrategies.LOWER_CAMEL_CASE);
        return objectMapper.writeValueAsString(data);
    }
    
    @Override
    public String name() {
        return "";
    }

    @Override
    public void getData(DatasetDetails details, DatasetDetails.Source source,
                        Map<String, Object> extra_info, Consumer<Object> buf, String deptCode, String traceid) {
        
        // The path goes to JsonCommon with isFile true, so a missing or non-regular file is logged
        // there and produces no rows, only end markers.
        String filePath = source.getFilePath();
        
        getDataFromFile(filePath, source, details, buf, deptCode, traceid);
        buf.accept("STOP");
    }

    @Override
    public void getMetaData(DatasetDetails details, DatasetDetails.Source source,
                            Map<String, Object> extra_info, Consumer<Object> buf, String deptCode, String traceid) {
        
        String filePath = source.getFilePath();
        
        // Passing a null stream with isFile true makes JsonCommon read a sample of at most 10000
        // characters from the path. Failures are logged there rather than thrown here.
        JsonCommon jsonCommon = new JsonCommon();
        // Samples the start of the file for metadata
        jsonCommon.getMetaDataFromFile(filePath, null, true, buf, details, deptCode, traceid);
        buf.accept("STOP");
    }
    
    /**
     * Process JSON data from file using streaming parser
     * Handles both JSON array format [{...},{...}] and a single JSON object
     */
    private void getDataFromFile(String filePath, DatasetDetails.Source source, 
                                 DatasetDetails details, Consumer<Object> buf, String deptCode, String traceid) {
        try {
            // With isFile true, JsonCommon treats filePath as a file location, not as JSON text.
            new JsonCommon().iterateJsonData(filePath, true, source, details, buf, deptCode, traceid);
            buf.accept("STOP");
        } catch (Exception e) {
            // Any exception from iterateJsonData is logged with the trace and department ids, and
            // the consumer still receives the end marker after the failure.
            AuditLoggerUtil.log(6, 2, JsonService.class,
                    "Error processing JSON file: " + e.getMessage(), traceid, deptCode, e);
            buf.accept("STOP");
        }
    }
    
    @Override
    public Map<String, Object> getDataSourceDetails(Map<String, Object> data, Map<String, Object> extra_info) {
        // Map.of() is an immutable empty map, so callers cannot add entries to it.
        return Map.of();
    }

    @Override
    public Map<String, Object> testConnection(Map<String, Object> data) {
        return Map.of();
    }

}
