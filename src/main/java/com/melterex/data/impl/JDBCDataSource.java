/*
 * Reads a JDBC source for a pipeline and checks JDBC connections. getData and getMetaData attach
 * the source's metadata to the dataset, make sure the shared metadata map has an entry for the
 * pipeline, then hand JdbcServices a consumer to feed values into, with the string "STOP" marking
 * the end. In getData the consumer sends rows to the DataWriter when an output path is set and to
 * the CancellableBuffer otherwise, and the buffer's items are returned. getDataSourceDetails
 * delegates to JdbcCatalogReader, and testConnection opens one connection through JNDI or
 * DriverManager and reports the outcome as a map.
 */
package com.melterex.data.impl;

import com.melterex.data.dao.DatapipeService;
import com.melterex.data.jobservices.DataCommonServices;
import com.melterex.data.jobservices.JdbcServices;
import com.melterex.data.secure.CancellableBuffer;
import com.melterex.data.secure.MemoryGuard;
import com.melterex.data.services.AivEtlObjects;
import com.melterex.data.services.JdbcCatalogReader;
import com.melterex.data.services.DataWriter;
import com.melterex.data.services.EncryptionPass;
import com.melterex.data.utility.BreakException;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.data.dao.DatasetDetails.Source;
import com.aivhub.data.dao.PipelineDetails;
import com.aivhub.logs.AuditLoggerUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.springframework.stereotype.Component;

/**
 * Registered under the bean name "jdbc_JDBCDataSources", which differs from the "jdbc" that name()
 * returns.
 */
@Component("jdbc_JDBCDataSources")
public class JDBCDataSource implements DatapipeService{
	private static final long serialVersionUID = 1L;

	
	@Override
	public String name() {
		return "jdbc";
	}

	/**
	 * Returns the values the buffer collected. Any failure, whether thrown before the fetch or
	 * recorded by the consumer during it, becomes a one-item list holding {"error": message}
	 * rather than an exception.
	 */
	@Override
	public List<Object> getData(DatasetDetails datasetDetails, Source source, PipelineDetails pipelineDetails, CancellableBuffer<Object> buf, int index, Map<String, Object> extra_info, DataWriter writer) {
		
		String deptCode = datasetDetails.getDeptCode();
		String traceid = datasetDetails.getTraceid();
		
		try {
			
			// extra_info can override both limits. Values are read through toString, so a Number
			// or a String both parse: "memoryThreshold"="0.9" gives 0.9. A non-numeric value
			// throws here and is answered with the error list.
			MemoryGuard memoryGuard = new MemoryGuard(
							    extra_info.containsKey("memoryThreshold") ? Double.parseDouble(extra_info.get("memoryThreshold").toString()) : 0.8,      // 80% threshold
							    extra_info.containsKey("checkFrequency") ? Integer.parseInt(extra_info.get("checkFrequency").toString()) : 500            // Check every 500 rows
							);
			memoryGuard.reset();
			
			boolean isPipe = datasetDetails.getFetchType() != null && "pipeline".equalsIgnoreCase(datasetDetails.getFetchType());
	        String format = datasetDetails.getOutput_format()!=null ? datasetDetails.getOutput_format() : (isPipe ? "json":"sjson");
	        String sourceName = datasetDetails.getSources().size()>0 ? source.getName() : null;
	        String opPath = datasetDetails.getOutputPath();
	        
			// Only a non-null output path turns on file mode, and rows still go to the buffer when
			// writer is null.
			boolean writeToFile = opPath != null;

			List<Object> dataQ = new ArrayList<>();
			

			// The metadata is set on the dataset object before JdbcServices.getData receives that
			// object.
			List<MetaData> meta = new DataCommonServices().getMetaDataFromSource(datasetDetails, source, deptCode, traceid);
			datasetDetails.setMetaData(meta);
			// Adds an empty entry for this pipeline's meta index to the shared static map only if
			// none exists, so an entry another fetch created is kept.
			if(!AivEtlObjects.allMeta.containsKey(pipelineDetails.getMetaIndex()))
				AivEtlObjects.allMeta.put(pipelineDetails.getMetaIndex(), new HashMap<>());
			
			// the first failure while rows are consumed; it ends the fetch and becomes the answer
			Exception[] failed = {null};
			//memory optimization
			Consumer<Object> consumer = data -> {
				try {
					// This runs for every value, including the end marker. If it throws, the catch
					// below records the failure and breaks out of the fetch.
					memoryGuard.checkMemory();
					
					boolean shouldStop = false;
					
					// With file output the writer is closed before the buffer. Without it nothing
					// is closed and only the end is marked.
					if ("STOP".equals(data)) {
						if (writeToFile && writer!=null) {
							writer.close();
							buf.close();
							shouldStop = true;
							
						}else {
							shouldStop = true;
						}
					}
					
					if(!shouldStop) {
						// An {"error": ...} from the fetch is no row: it is kept for the answer.
						if (writeToFile && writer!=null && !(data instanceof Map && ((Map<?, ?>) data).containsKey("error"))) {
							writer.write(data);
						}else {
							// Rows land here when there is no output path or no writer, and error
							// maps land here in both modes.
							buf.add(data);
						}
					}
					
					// A Consumer returns nothing, so the end is passed back by setting the current
					// thread's interrupt flag.
					if(shouldStop)
						Thread.currentThread().interrupt();
				} catch (Exception e1) {
					AuditLoggerUtil.log(6, 2, JDBCDataSource.class, e1.getMessage(), traceid, deptCode, e1);
					// The array cell lets the lambda hand a value to the enclosing method, because
					// captured locals must be effectively final. Only the first failure is kept,
					// so a later one does not replace it.
					if (failed[0] == null) failed[0] = e1;
					// Consumer.accept cannot throw checked exceptions, so the cause is wrapped in
					// BreakException to break out of the fetch.
					throw new BreakException(null, e1);
				}
			};
			
			// The whole fetch runs inside this call, and the lines after it read only what the
			// consumer left behind.
			new JdbcServices().getData(datasetDetails, source, extra_info, consumer, deptCode, traceid);
			
			
			if (failed[0] != null) throw failed[0];
			// Written to a file, the buffer holds no rows, only an error the fetch reported.
			return buf.getItems();
			
			
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, JDBCDataSource.class, e.getMessage(), traceid, deptCode, e);
			// Map.of rejects null values, so an exception without a message gets a fixed text. The
			// ArrayList copy gives callers a modifiable list, which List.of alone is not.
			return new ArrayList<>(List.of(Map.of("error", e.getMessage()!=null?e.getMessage():"Please check logs.")));
		}
	}
	
	
	/**
	 * Prepares the dataset the same way as getData, but every value goes to the buffer with no
	 * memory check and no file output, and "STOP" closes the buffer. Unlike getData, a failure is
	 * logged and answered with null, not with an error list.
	 */
	@Override
	public List<Object> getMetaData(DatasetDetails datasetDetails,Source source, PipelineDetails pipelineDetails, CancellableBuffer<Object> buf ,int index, Map<String,Object> extra_info) {
		
		String deptCode = datasetDetails.getDeptCode();
		String traceid = datasetDetails.getTraceid();
		
		try {
			
			
			String opPath = datasetDetails.getOutputPath();
	        
			boolean isPipe = datasetDetails.getFetchType() != null && "pipeline".equalsIgnoreCase(datasetDetails.getFetchType());
	        String format = datasetDetails.getOutput_format()!=null ? datasetDetails.getOutput_format() : (isPipe ? "json":"sjson");
	        String sourceName = datasetDetails.getSources().size()>0 ? source.getName() : null;
			boolean isAdvanceScript = source.getisAdvanceScript();
			
			List<Object> dataQ = new ArrayList<>();
			
			List<MetaData> meta = new DataCommonServices().getMetaDataFromSource(datasetDetails, source, deptCode, traceid);
			datasetDetails.setMetaData(meta);
			
			if(!AivEtlObjects.allMeta.containsKey(pipelineDetails.getMetaIndex()))
				AivEtlObjects.allMeta.put(pipelineDetails.getMetaIndex(), new HashMap<>());
			
			Consumer<Object> consumer = data -> {
				
					if ("STOP".equals(data)) {
						buf.close();
						
					}else {
						buf.add(data);
					}
			};
			
			new JdbcServices().getMetaData(datasetDetails, source, extra_info, consumer, deptCode, traceid);
			
			return buf.getItems();
			
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, JDBCDataSource.class, e.getMessage(), traceid, deptCode, e);
		}
		return null;
	}


	/**
	 * deptCode must be present, otherwise toString throws a NullPointerException that this method
	 * does not catch. traceid defaults to "JDBC". An "allinfo" value of "true" in any letter case,
	 * or Boolean.TRUE, selects the full catalog read, while "yes" or a missing key selects the
	 * basic one.
	 */
	@Override	
	public Map<String, Object> getDataSourceDetails(Map<String, Object> detailsIN, Map<String, Object> additionalDetails) {
		
		String deptCode = detailsIN.get("deptCode").toString();
		
		String traceid = detailsIN.containsKey("traceid") ? detailsIN.get("traceid").toString():"JDBC";
		
		if(detailsIN.containsKey("allinfo") && Boolean.parseBoolean(detailsIN.get("allinfo").toString()))
			return new JdbcCatalogReader().getDataSourceDetailsALL(detailsIN, additionalDetails, deptCode, traceid);
		
		return new JdbcCatalogReader().getDataSourceDetails(detailsIN, additionalDetails, deptCode, traceid);
	}


	/**
	 * Connection problems are reported in the map instead of thrown: {"connection": "Success"}, or
	 * "Failed" plus a "message" holding HTML with the exception text. The finally block closes any
	 * connection still open.
	 */
	@Override
	public Map<String, Object> testConnection(Map<String, Object> detailsIN) {
		
		Map<String, Object> result = new HashMap<String, Object>();
		
		String deptCode = detailsIN.get("deptCode").toString();
        
        String traceid = detailsIN.containsKey("traceid") ? detailsIN.get("traceid").toString():"JDBC";
		
		try {

			Connection connection=null;
			try {
				// Only the string "1" selects JNDI, where "url" holds a JNDI name rather than a
				// JDBC URL. A missing "jndi" key throws a NullPointerException here, which the
				// catch below turns into "Connection Failed".
				if(detailsIN.get("jndi").toString().equals("1")) {
					
					Context ctx = new InitialContext();
					
					DataSource ds = (DataSource) ctx.lookup(detailsIN.get("url").toString());
					
					if(ds!=null)
						connection = ds.getConnection();
					
					if(connection!=null)
						result.put("connection", "Success");
					else
						result.put("connection", "Failed");

					connection.close();
					
					
				}else {

				EncryptionPass encryptionPass = new EncryptionPass();
				
				
				// Loads the driver by class name, and an unknown name goes to the "Class not
				// found" branch.
				Class.forName((String) detailsIN.get("driver_class_name"));

				// add timeout as 10 seconds
		        DriverManager.setLoginTimeout(10);
		        
		        // A non-blank password is decrypted, and if the result is non-blank it is sent
		        // with username. Otherwise only the URL is used and username is ignored.
		        if (detailsIN.get("password") != null && !detailsIN.get("password").toString().isBlank()) {
					String password = encryptionPass.decryptDSPass((String) detailsIN.get("password"),"TEST CONNECTION", "TEST CONNECTION");
					if(!password.isBlank()) {
						connection = DriverManager.getConnection((String) detailsIN.get("url"),
								(String) detailsIN.get("username"), encryptionPass.decryptDSPass((String) detailsIN.get("password"),"TEST CONNECTION", "TEST CONNECTION"));
					} else {
						connection = DriverManager.getConnection((String) detailsIN.get("url"));
					}
				}else
					connection = DriverManager.getConnection((String) detailsIN.get("url"));
		        
				
				// Limits later waits on the database to 1000 ms, that is one second.
				connection.setNetworkTimeout(Executors.newFixedThreadPool(1), 1000);
				
				if(connection!=null)
					result.put("connection", "Success");
				else
					result.put("connection", "Failed");

				}
			
			} catch (ClassNotFoundException e) {
				AuditLoggerUtil.log(7, 2, JDBCDataSource.class, e.getMessage(), traceid, deptCode, e);
				result.put("connection", "Failed");
				// The message is HTML text for display, and the exception's toString supplies both
				// its class and its message.
				result.put("message", "<h4>Class not found</h4> <br> <p>"+e+"</p>");
			} catch (Exception e) {
				AuditLoggerUtil.log(7, 2, JDBCDataSource.class, e.getMessage(), traceid, deptCode, e);
				result.put("connection", "Failed");
				result.put("message", "<h4>Connection Failed</h4> <br> <p>"+e+"</p>");
			}finally {
				try {
					// Runs on every outcome, so a connection opened before a later step failed is
					// still released.
					if (connection != null && !connection.isClosed())
						connection.close();
				}catch (Exception e) {
					AuditLoggerUtil.log(7, 2, JDBCDataSource.class, e.getMessage(), traceid, deptCode, e);
				}
			}
				
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, JDBCDataSource.class, e.getMessage(), traceid, deptCode, e);
			result.put("connection", "Failed");
			result.put("message", "<h4>Connection Failed</h4> <br> <p>"+e+"</p>");
		} 
		
		return result;
	}
	
	
}
