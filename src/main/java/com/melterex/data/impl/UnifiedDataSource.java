/*
 * Reads any source type by choosing the service class name passed to
 * DataCommonServices.getFetchAllData. A source that uses a query gets SparkService, an advanced
 * script over parquet gets ServerScriptServices, and any other source gets the class it names
 * itself. getData feeds values into a consumer that writes rows to the DataWriter in file mode or
 * collects them in the CancellableBuffer, while getMetaData runs the same routing with a consumer
 * that only collects. The catalog lookup and connection test return empty maps.
 */
package com.melterex.data.impl;

import com.melterex.data.dao.DatapipeService;
import com.melterex.data.jobservices.DataCommonServices;
import com.melterex.data.secure.CancellableBuffer;
import com.melterex.data.secure.MemoryGuard;
import com.melterex.data.services.AivEtlObjects;
import com.melterex.data.services.DataWriter;
import com.melterex.data.utility.BreakException;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.data.dao.DatasetDetails.Source;
import com.aivhub.data.dao.PipelineDetails;
import com.aivhub.logs.AuditLoggerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

/**
 * The bean name matches the key that name() returns.
 */
@Component("UnifiedDataSource")
public class UnifiedDataSource implements DatapipeService{
	
	@Override
	public String name() {
		return "UnifiedDataSource";
	}

	/**
	 * Returns the buffer's items. Any failure before or during the fetch becomes a one-item list
	 * {"error": message}.
	 */
	@Override
	public List<Object> getData(DatasetDetails datasetDetails, Source source, PipelineDetails pipelineDetails, CancellableBuffer<Object> buf, int index, Map<String, Object> extra_info, DataWriter writer) {
		
		String deptCode = datasetDetails.getDeptCode();
		String traceid = datasetDetails.getTraceid();
		
		try {
			
			// extra_info can override the limits, read through toString: "memoryThreshold"="0.9"
			// gives 0.9, and a non-numeric value throws here and is answered with the error list.
			MemoryGuard memoryGuard = new MemoryGuard(
							    extra_info.containsKey("memoryThreshold") ? Double.parseDouble(extra_info.get("memoryThreshold").toString()) : 0.8,      // 80% threshold
							    extra_info.containsKey("checkFrequency") ? Integer.parseInt(extra_info.get("checkFrequency").toString()) : 500            // Check every 500 rows
							);
			memoryGuard.reset();
			
			String opPath = datasetDetails.getOutputPath();
	        
			boolean isPipe = datasetDetails.getFetchType() != null && "pipeline".equalsIgnoreCase(datasetDetails.getFetchType());
	        String format = datasetDetails.getOutput_format()!=null ? datasetDetails.getOutput_format() : (isPipe ? "json":"sjson");
	        String sourceName = datasetDetails.getSources().size()>0 ? datasetDetails.getSources().get(index).getName() : null;
			// Only a non-null output path turns on file mode, and rows still go to the buffer when
			// writer is null.
			boolean writeToFile = opPath != null;
			boolean isAdvanceScript = source.getisAdvanceScript();
			
			List<Object> dataQ = new ArrayList<>();
			

			List<MetaData> meta = new DataCommonServices().getMetaDataFromSource(datasetDetails, source, deptCode, traceid);
			datasetDetails.setMetaData(meta);
			// Creates the pipeline's entry in the shared static map only if it is missing.
			if(!AivEtlObjects.allMeta.containsKey(pipelineDetails.getMetaIndex()))
				AivEtlObjects.allMeta.put(pipelineDetails.getMetaIndex(), new HashMap<>());
			
			// the first failure while rows are consumed; it ends the fetch and becomes the answer
			Exception[] failed = {null};
			//memory optimization
			Consumer<Object> consumer = data -> {
				try {
					memoryGuard.checkMemory();
					
					// Unlike the JDBC sources, the end marker only returns, with no interrupt flag
					// set. Without file output nothing is closed.
					if ("STOP".equals(data)) {
						if (writeToFile && writer!=null) {
							writer.close();
							buf.close();
							return;
							
						}else {
							return;
						}
					}
					
					// An {"error": ...} from the fetch is no row: it is kept for the answer.
					if (writeToFile && writer!=null && !(data instanceof Map && ((Map<?, ?>) data).containsKey("error"))) {
						writer.write(data);
					}else {
						// Rows land here when there is no output path or no writer, and error maps
						// land here in both modes.
						buf.add(data);
					}

					return;
				} catch (Exception e1) {
					AuditLoggerUtil.log(6, 2, JDBCDataSource.class, e1.getMessage(), traceid, deptCode, e1);
					// The array cell carries the first failure out of the lambda, because captured
					// locals must be effectively final.
					if (failed[0] == null) failed[0] = e1;
					// Consumer.accept cannot throw checked exceptions, so the cause is wrapped in
					// BreakException to break out of the fetch.
					throw new BreakException(null, e1);
				}
			};
			
			DataCommonServices dcs = new DataCommonServices();
			// useQuery is checked first, so a query source that is also a parquet advanced script
			// still goes to SparkService.
			if (source.isUseQuery()) {
				
				dcs.getFetchAllData(datasetDetails, source, extra_info, consumer, deptCode, traceid, source.getSourceType(),"com.melterex.data.jobservices.SparkService");
				
			} else if(source.getisAdvanceScript() && source.getDataSourceType().equalsIgnoreCase("parquet")){

				// Reached only when useQuery is false. equalsIgnoreCase also matches "PARQUET" or
				// "Parquet".
				dcs.getFetchAllData(datasetDetails, source, extra_info, consumer, deptCode, traceid, source.getSourceType(),"com.melterex.data.jobservices.ServerScriptServices");
				
			} else {
				
				// Any other source is read with the class name the source itself holds.
				dcs.getFetchAllData(datasetDetails, source, extra_info, consumer, deptCode, traceid, source.getSourceType(),source.getSourceclass());
				
			}
			
			if (failed[0] != null) throw failed[0];
			// Written to a file, the buffer holds no rows, only an error the fetch reported.
			return buf.getItems();
			
			
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, UnifiedDataSource.class, e.getMessage(), traceid, deptCode, e);
			// Map.of rejects null values, so an exception without a message gets a fixed text. The
			// ArrayList copy keeps the list modifiable.
			return new ArrayList<>(List.of(Map.of("error", e.getMessage()!=null?e.getMessage():"Please check logs.")));
		}
	}
	
	
	/**
	 * Routes the fetch as getData does, with a consumer that only collects. "STOP" is ignored
	 * rather than closing the buffer, and a failure on one value is logged and skipped, so the
	 * fetch goes on. Returns null if preparation or the fetch itself throws.
	 */
	@Override
	public List<Object> getMetaData(DatasetDetails datasetDetails,Source source, PipelineDetails pipelineDetails, CancellableBuffer<Object> buf ,int index, Map<String,Object> extra_info) {
		
		String deptCode = datasetDetails.getDeptCode();
		String traceid = datasetDetails.getTraceid();
		
		try {
			
			
			String opPath = datasetDetails.getOutputPath();
	        
			boolean isPipe = datasetDetails.getFetchType() != null && "pipeline".equalsIgnoreCase(datasetDetails.getFetchType());
	        String format = datasetDetails.getOutput_format()!=null ? datasetDetails.getOutput_format() : (isPipe ? "json":"sjson");
	        String sourceName = datasetDetails.getSources().size()>0 ? datasetDetails.getSources().get(index).getName() : null;
			boolean isAdvanceScript = source.getisAdvanceScript();
			
			List<Object> dataQ = new ArrayList<>();
			
			List<MetaData> meta = new DataCommonServices().getMetaDataFromSource(datasetDetails, source, deptCode, traceid);
			datasetDetails.setMetaData(meta);
			
			if(!AivEtlObjects.allMeta.containsKey(pipelineDetails.getMetaIndex()))
				AivEtlObjects.allMeta.put(pipelineDetails.getMetaIndex(), new HashMap<>());
			
			Consumer<Object> consumer = data -> {
				try {
					if ("STOP".equals(data)) {
						return;
					}else {
						buf.add(data);
					}
				} catch (Exception e1) {
					AuditLoggerUtil.log(6, 2, JDBCDataSource.class, e1.getMessage(), traceid, deptCode, e1);
				}
			};

			DataCommonServices dcs = new DataCommonServices();
			// Same routing and order as in getData, so the metadata comes from the same service
			// class as the rows.
			if (source.isUseQuery()) {
				
				dcs.getFetchAllData(datasetDetails, source, extra_info, consumer, deptCode, traceid, source.getSourceType(),"com.melterex.data.jobservices.SparkService");
				
			} else if(source.getisAdvanceScript() && source.getDataSourceType().equalsIgnoreCase("parquet")){

				dcs.getFetchAllData(datasetDetails, source, extra_info, consumer, deptCode, traceid, source.getSourceType(),"com.melterex.data.jobservices.ServerScriptServices");
				
			} else {
				
				dcs.getFetchAllData(datasetDetails, source, extra_info, consumer, deptCode, traceid, source.getSourceType(),source.getSourceclass());
				
			}
			
			return buf.getItems();
			
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, UnifiedDataSource.class, e.getMessage(), traceid, deptCode, e);
		}
		return null;
	}

	/**
	 * Returns an empty immutable map, so no catalog details are available from this source.
	 */
	@Override
	public Map<String, Object> getDataSourceDetails(Map<String, Object> dsDetailsIN,
			Map<String, Object> additionalDetails) {
		return Map.of();
	}

	/**
	 * The empty map has no "connection" key, so a caller cannot read success or failure from it.
	 */
	@Override
	public Map<String, Object> testConnection(Map<String, Object> data) {
		return Map.of();
	}
	
	
}
