/*
 * Serves as the BigQuery data source: row reads and metadata reads hand the dataset and source
 * settings to BigQueryUtils, which pushes results into the caller's consumer, and the consumer
 * then gets a final "STOP" marker. The connection test builds a Google credential from a JSON or
 * P12 key file and reports the outcome in a result map rather than throwing. Key files are looked
 * up only inside the department's datasource folder under the repository location.
 */
package com.melterex.data.jobservices;

import com.melterex.data.service.BigQueryUtils;
import com.melterex.data.utility.AppSettings;
import com.aivhub.data.dao.CommonDatasource;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.BigqueryScopes;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.QueryRequest;
import com.google.api.services.bigquery.model.QueryResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BigQueryService implements CommonDatasource, Serializable{

	@Override
	public String name() {
		return "bigquery";
	}

	/**
	 * The record limit, metadata list, requested columns and source type all come from the two
	 * detail objects. The deptCode and traceid parameters are used only for logging a failure;
	 * fillBuffer gets the values stored on datasetDetails.
	 */
	@Override
	public void getData(DatasetDetails datasetDetails, DatasetDetails.Source systemDetail, Map<String, Object> extra_info,
			Consumer<Object> streamConsumer, String deptCode, String traceid) {
		try {
			int recordLimit = datasetDetails.getRecordLimit();
			List<MetaData> metaData =  (datasetDetails.getMetaData()!=null)?datasetDetails.getMetaData():null;
			List<String> colRequested = systemDetail.getRequiredCols();
			systemDetail.getNewquery();
			BigQueryUtils bigQueryUtils = new BigQueryUtils(systemDetail, datasetDetails, colRequested, systemDetail.getName(), metaData, datasetDetails.isMetaFlag());
			bigQueryUtils.fillBuffer(streamConsumer, (systemDetail.getType()!=null)?systemDetail.getType():null,recordLimit,datasetDetails.getDeptCode(),datasetDetails.getTraceid());
			// "STOP" goes out on success here and on any exception in the catch below, so a
			// consumer waiting for it gets it whether or not the read worked.
			streamConsumer.accept("STOP");
		}catch(Exception e) {
			AuditLoggerUtil.log(6, 2, BigQueryService.class, e.getMessage(), traceid, deptCode, e);
			streamConsumer.accept("STOP");
		}
	}
	
	/**
	 * Has the same body as getData, so it streams the same buffer and sends the same "STOP"
	 * marker.
	 */
	public void getMetaData(DatasetDetails datasetDetails, DatasetDetails.Source systemDetail, Map<String, Object> extra_info,
			Consumer<Object> streamConsumer, String deptCode, String traceid) {
		try {
			int recordLimit = datasetDetails.getRecordLimit();
			List<MetaData> metaData =  (datasetDetails.getMetaData()!=null)?datasetDetails.getMetaData():null;
			List<String> colRequested = systemDetail.getRequiredCols();
			systemDetail.getNewquery();
			BigQueryUtils bigQueryUtils = new BigQueryUtils(systemDetail, datasetDetails, colRequested, systemDetail.getName(), metaData, datasetDetails.isMetaFlag());
			bigQueryUtils.fillBuffer(streamConsumer, (systemDetail.getType()!=null)?systemDetail.getType():null,recordLimit,datasetDetails.getDeptCode(),datasetDetails.getTraceid());
			streamConsumer.accept("STOP");
		}catch(Exception e) {
			AuditLoggerUtil.log(6, 2, BigQueryService.class, e.getMessage(), traceid, deptCode, e);
			streamConsumer.accept("STOP");
		}
	}

	@Override
	public Map<String, Object> getDataSourceDetails(Map<String, Object> query,
			Map<String, Object> authtoken) {
		return null;
	}

	/**
	 * The returned map has "connection" set to "Success" or "Failed", plus an HTML "message"
	 * holding the exception text on failure. A g_key_type other than "json" or "p12" leaves the
	 * map empty. A missing g_key_type throws here, and the outer catch reports that as a failure.
	 */
	@Override
	public Map<String, Object> testConnection(Map<String, Object> details) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			//1. Define parameters
			NetHttpTransport transport = new NetHttpTransport();
			JacksonFactory factory = new JacksonFactory();
		    // Scoping is applied only when the credential asks for it. A trivial query is then run
		    // in g_project_id, so bad keys or a wrong project make the call throw.
		    if(details.get("g_key_type").equals("json")) {
		    	try {
		    		GoogleCredential credential = GoogleCredential.fromStream(new FileInputStream(resolveCredentialFile(details))); 
		    		if (credential.createScopedRequired()) 
		        		credential = credential.createScoped(BigqueryScopes.all());
		        	//Get connection
			        Bigquery bigquery = new Bigquery.Builder(transport, factory,credential)
			        	    .setRootUrl(AppSettings.BIGQUERY_ROOT_URL)
			        	    .setApplicationName("AIS")
			        	    .build();
			        //It will give error for invalid credentials
			        QueryResponse query = bigquery.jobs()
			        	    .query(details.get("g_project_id").toString(),
			        	        new QueryRequest().setQuery("SELECT * FROM (SELECT \"apple\" AS fruit)"))
			        	    .execute();
			        
			        // The response is not read. Fetching it by the returned job reference only has
			        // to succeed for the test to pass.
			        GetQueryResultsResponse executedQuery = bigquery.jobs().getQueryResults(query.getJobReference().getProjectId(),
			        	        query.getJobReference().getJobId()).execute();
			        results.put("connection", "Success");
		    	} catch (Exception te) {
		    		results.put("connection", "Failed");
		  	      	results.put("message", "<h4>Connection Failed</h4> <br> <p>" + te + "</p>");
		  	      // The trace id falls back to "BigQuery" when the details carry none.
		  	      AuditLoggerUtil.log(6, 2, BigQueryService.class, te.getMessage(), details.containsKey("traceid")?details.get("traceid").toString():"BigQuery", details.get("deptCode").toString(), te);

		    	}
			} else if(details.get("g_key_type").equals("p12")) {
				try {
					GoogleCredential credential = new GoogleCredential.Builder()
			          .setTransport(transport)
			          .setJsonFactory(factory)
			          .setServiceAccountId(details.get("g_service_account_id").toString())
			          .setServiceAccountPrivateKeyFromP12File(
			              resolveCredentialFile(details)) //Invalid file will throw error
			          .setServiceAccountScopes(Collections.singleton(BigqueryScopes.BIGQUERY))
			          .build();
					if (credential.createScopedRequired()) 
		        		credential = credential.createScoped(BigqueryScopes.all());
			        //Get connection
			        Bigquery bigquery = new Bigquery
			              .Builder(transport, factory,credential)
			              .setRootUrl(AppSettings.BIGQUERY_ROOT_URL)
			              .setApplicationName("AIS")
			              .build();
			        results.put("connection", "Success");
				} catch (Exception e) {
					results.put("connection", "Failed");
		  	      	results.put("message", "<h4>Connection Failed</h4> <br> <p>" + e + "</p>");
		  	      AuditLoggerUtil.log(6, 2, BigQueryService.class, e.getMessage(), details.containsKey("traceid")?details.get("traceid").toString():"BigQuery", details.get("deptCode").toString(), e);
				}
			}
		}catch(Exception e) {
			results.put("connection", "Failed");
  	      	results.put("message", "<h4>Connection Failed</h4> <br> <p>" + e + "</p>");
  	      AuditLoggerUtil.log(6, 2, BigQueryService.class, e.getMessage(), details.containsKey("traceid")?details.get("traceid").toString():"BigQuery", details.get("deptCode").toString(), e);
		}
		return results;
	}

	/**
	 * The folder is repoLoc/vdeptCode/RESOURCES/Datasources, and g_filename is resolved against
	 * it. Both paths are made absolute and normalized before they are compared.
	 */
	private static File resolveCredentialFile(Map<String, Object> details) throws IOException {
		Path repo = Paths.get(details.get("repoLoc") + "/").toAbsolutePath().normalize();
		Path base = Paths.get(details.get("repoLoc") + "/" + details.get("vdeptCode") + "/RESOURCES/Datasources/").toAbsolutePath().normalize();
		Path file = base.resolve(String.valueOf(details.get("g_filename"))).normalize();
		// All three checks throw IOException, which the callers turn into a failed result.
		// Example: g_filename "../x.p12" normalizes to repoLoc/dept/RESOURCES/x.p12, which is
		// outside the folder, so it is rejected. An absolute g_filename resolves to itself and
		// fails the same check. A name of "." normalizes to the folder itself and fails the equals
		// test. A vdeptCode that climbs out of repoLoc fails the first check.
		if (!base.startsWith(repo) || !file.startsWith(base) || file.equals(base)) {
			throw new IOException("Invalid credential file name");
		}
		return file.toFile();
	}
}
