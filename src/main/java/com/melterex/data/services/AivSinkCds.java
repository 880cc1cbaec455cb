/*
 * Streams records into one JSON file with Gson's JsonWriter: the constructor writes the header,
 * each write adds one element to the data array, and close ends the array and the object. Plain
 * json puts the metadata in its own metaData field and each record as an object; sjson or pipeline
 * CDS writes format sjson and one array per record after the metadata array. Failures are
 * audit-logged and rethrown as BreakException with the pipeline details.
 */
package com.melterex.data.services;

import com.melterex.data.utility.BreakException;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.data.dao.PipelineDetails;
import com.aivhub.logs.AuditLoggerUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AivSinkCds implements DataWriter {
    private final Gson gson;
    private final JsonParser jsonParser;
    private final ObjectMapper mapper;
    private final JsonWriter writer;
    private final boolean pipelineCds, clientScript;
    private final String clientScriptInfo;
    private final PipelineDetails pipelineDetails;
    private final String traceid, deptCode, type;

    public AivSinkCds(String opPath, DatasetDetails.Source dsDetailsIN, PipelineDetails pipelineDetails, List<MetaData> metaData, String type, String deptCode, String traceid)
            throws Exception {
    	try {
    		this.pipelineCds = dsDetailsIN.isPipelinecds();
        	this.clientScript = dsDetailsIN.isClientScript();
        	this.clientScriptInfo = dsDetailsIN.getClientScriptInfo();
        	this.pipelineDetails = pipelineDetails;
        	this.traceid = traceid;
            this.deptCode = deptCode;
            this.type = type;
            
            // A blank output path leaves gson, the parser and the writer null, so write and close
            // return without touching any file; the mapper is still built.
            boolean needTools = StringUtils.isNotBlank(opPath);

            this.gson = needTools ? new GsonBuilder().serializeNulls().create() : null;
            this.jsonParser = needTools ? new JsonParser() : null;
            this.mapper = new ObjectMapper(); // simple creation
            this.writer = needTools ? new JsonWriter(
                new OutputStreamWriter(new FileOutputStream(new File(opPath)), StandardCharsets.UTF_8)) : null;

            // header
            if (writer != null) {
                writer.beginObject();
                // write tests the same type and pipelineCds condition, so each record follows the
                // layout chosen here.
                if(!"sjson".equalsIgnoreCase(this.type) && !this.pipelineCds) {
                	writer.name("format").value("json");
                	writer.name("metaData");
                    gson.toJson((JsonArray) jsonParser.parse(mapper.writeValueAsString(metaData)), writer);
                    writer.name("data").beginArray();
                } else {
                    writer.name("format").value("sjson");
                    writer.name("data").beginArray();

                    // metadata is written as the first element of the data array
                    JsonArray metaJson = (JsonArray) jsonParser.parse(mapper.writeValueAsString(metaData));
                    gson.toJson(metaJson, writer);
                }
            }
    	} catch(Exception e) {
    		AuditLoggerUtil.log(6, 2, AivSinkCds.class, "Error while creating cds: ", traceid, deptCode, e);
    		// Any failure, including a file that cannot be opened, becomes BreakException after
    		// logging, so callers see one exception type.
    		throw new BreakException(pipelineDetails, e);
    	}
    }

    @Override
    public void write(Object data) throws Exception {
    	try {
    		if (writer == null) return;
            if("sjson".equalsIgnoreCase(this.type) || this.pipelineCds) {
                // In this layout each record must serialize to a JSON array, such as a list of
                // column values; a map would fail the cast and end in BreakException.
                JsonArray arr = (JsonArray) jsonParser.parse(mapper.writeValueAsString(data));
                gson.toJson(arr, writer);
            } else {
            	// Here each record must serialize to a JSON object, so it becomes one object in
            	// the data array.
            	gson.toJson((JsonObject) jsonParser.parse(new ObjectMapper().writeValueAsString(data)), writer);
            }
    	} catch (Exception e) {
    		AuditLoggerUtil.log(6, 2, AivSinkCds.class, "Error while creating cds: ", traceid, deptCode, e);
    		throw new BreakException(pipelineDetails, e);
		}
    }

    @Override
    public void close() throws Exception {
    	try {
    		if (writer != null)  {
	            writer.endArray();
	            // a name can only be written inside the object, after the data array is closed
	            if(clientScript) writer.name("clientScriptInfo").value(clientScriptInfo);
	            writer.endObject();
	            // Closing the JsonWriter also closes the file stream opened in the constructor;
	            // until then output may sit in the writers' buffers.
	            writer.close();
	        }
    	} catch (Exception e) {
    		AuditLoggerUtil.log(6, 2, AivSinkCds.class, e.getMessage(), traceid, deptCode, e);
    		throw new BreakException(pipelineDetails, e);
		}
    }
}
