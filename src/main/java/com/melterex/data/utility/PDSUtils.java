/*
 * Streams one source of a dataset held as JSON files into a caller's consumer. fillBuffer reads a
 * JSON metadata file that maps source names to file names, joins the mapped name onto the source's
 * file path, and hands that file to JsonDatasetReader. If that file does not exist, or any step
 * throws, the consumer gets the marker "STOP". Two static helpers return fresh empty map and list
 * instances.
 */
package com.melterex.data.utility;

import com.melterex.data.services.JsonDatasetReader;
import com.aivhub.data.dao.DataCommonUtility;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.stream.JsonReader;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class PDSUtils implements Serializable {


	private DatasetDetails dsdetails;
	private List<String> colRequested;
	private String sourceName;
	private List<MetaData> metadataIN;
	private boolean metaFlag;
	private Connection con;
	private String hdsName;
	private String uName;
	private String query;
	final DatasetDetails.Source source;
	boolean isAdvanceScript;
	
	/**
	 * Captures what fillBuffer needs, with hdsName kept as sourceName, the name the reader
	 * receives.
	 */
	public PDSUtils(DatasetDetails.Source source,List<String> colRequested, String hdsName,List<MetaData>  metadataIN, boolean metaFlag,final DatasetDetails details,final String traceid) {
		super();
		this.dsdetails = details;
		this.colRequested = colRequested;
		this.sourceName = hdsName;
		this.metadataIN = metadataIN;	
		this.metaFlag=metaFlag;
		this.uName = source.getuName() != null ? source.getuName() : null;
		this.query = source.getNewquery();
		this.source = source;
		this.isAdvanceScript = source.getisAdvanceScript();
	} 
	 
	
	public void fillBuffer(final Consumer<Object> buf,String executedFrom, int recordLimit,String deptCode,String traceid) {
		JsonReader reader = null;					
		try {
			System.out.println("Got Called");
			List<MetaData> tempMeta = new ArrayList<MetaData>();
			String metaPath = source.getMetaDataFilePath();
			Map<String,Object>obj =null;
			String mainPath = source.getFilePath().toString();
			Map <String,MetaData> metData = new HashMap<>();
			// metData takes the entries keyed by DataCommonUtility.getTransformedMetaData, and it
			// stays empty when metadataIN is null.
			if (metadataIN != null) {
				Map<String, MetaData> transformedMetaData = metadataIN != null
						? DataCommonUtility.getTransformedMetaData(this.metadataIN)
						: null;
				metData.putAll(transformedMetaData);
			}

			// The metadata file maps each source name to its data file under the main path
			if(metaPath != null) {
				obj  = new ObjectMapper().readValue(Files.readAllBytes(Paths.get(metaPath)), new TypeReference<Map<String, Object>>() {});
			}
			// If metaPath is null, or the source name is not in the map, this line throws, and the
			// catch below logs it and sends "STOP". For example, main path /data and mapped name
			// a.json give /data/a.json.
			String pdsPath = mainPath+"/"+obj.get(source.getName()).toString();
			if( Paths.get(pdsPath).toFile().exists()) {
				new JsonDatasetReader().iterateJSON(buf,source,this.dsdetails,pdsPath, this.metadataIN, this.colRequested, this.sourceName,this.metaFlag,recordLimit,deptCode,traceid);
				return;
			}
			// This line is reached only when the joined file is absent, because the return above
			// keeps "STOP" from following a successful read.
			buf.accept("STOP");
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2,
					PDSUtils.class, e.getMessage(), traceid,deptCode, e);
			buf.accept("STOP");
		}
	}
/**
 * Each call builds a new empty HashMap, so callers never share one.
 */
public static Map<String,Object> getNewMap(){
	return new HashMap<String,Object>();
}

public static ArrayList<Object> getNewList() {
	return new ArrayList<Object>();
}
}
