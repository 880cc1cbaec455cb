/*
 * Runs a SQL query over a local CSV, JSON or Excel file with Spark and passes the result to a
 * callback, either as rows (getData) or as one list of column metadata (getMetaData); sources
 * typed existingExcel go to DuckDBFileQueryService instead. Both methods use one process-wide
 * SparkSession held in GlobalVar.spark, built on first use. Each loads the file into a temporary
 * view named after source.getExistingFileName() and then rewrites the query's {{name}}
 * placeholders: lists of two or more values are written into the SQL text as literals, and the
 * rest become named :name markers bound through spark.sql's argument map. Each Spark path ends by
 * passing the string "STOP" to the callback, also when the file is missing or an exception is
 * caught.
 */
package com.melterex.data.jobservices;

import com.aivhub.data.dao.CommonDatasource;
import com.aivhub.data.dao.DataCommonUtility;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.GlobalVar;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Implements the CommonDatasource calls for file-based sources; it has no fields, so all shared
 * state lives in GlobalVar.spark and the temporary views registered on that session.
 */
public class SparkService implements CommonDatasource, Serializable
{

	public String name()
	{
		return "";
	}

	/**
	 * Results go only through the callback: one List<Object> per result row, with values in the
	 * order of the row schema and columns filtered by source.getRequiredCols(), followed by STOP.
	 * All rows are collected to the driver before the record limit is applied, so the limit bounds
	 * what is passed on, not what Spark computes.
	 */
	@Override
	public void getData(DatasetDetails subDet, DatasetDetails.Source source, Map<String, Object> extra_info, Consumer<Object> callback,
						String deptCode, String traceId)
	{
		try
		{
			// The existingExcel test ignores case; matching sources skip Spark and are handled in
			// the else branch at the end.
			if (!source.getSourceType().equalsIgnoreCase("existingExcel")) {
				List<MetaData> requestedCols = subDet.getMetaData() != null ? subDet.getMetaData() : null;
				List<String> colRequested              = source.getRequiredCols();
				int          rowCount                  = 0;
				int                      limit         = subDet.getRecordLimit();
				// Keyed for lookup by Spark field name further down; null when the dataset has no
				// metadata, and then every column takes the plain formatting branch.
				Map<String, MetaData>    metData       = subDet.getMetaData() != null ? DataCommonUtility.getTransformedMetaData(subDet.getMetaData()) : null;
				String                   fileName      = source.getFilePath();
				 // A null path, or one that does not exist on the local file system, ends the call
				 // with STOP alone and no rows.
				 if (fileName == null || !Files.exists(Paths.get(fileName)))
				{
					callback.accept("STOP");
					return;
				}
				
					// Built once and shared through GlobalVar, running Spark in local mode against
					// the local file system. If building fails the error is only logged; the read
					// below then meets a null session, and the outer handler logs that and sends
					// STOP.
					if (GlobalVar.spark == null) {
						try{
							 AuditLoggerUtil.log( 1, 2 ,SparkService.class,"Came to Start",traceId,deptCode,null);							
							GlobalVar.spark = SparkSession.builder()
							.appName("AIV")
							.config("spark.master", "local")
							.config("spark.hadoop.fs.defaultFS", "file:///")
							.getOrCreate();
							AuditLoggerUtil.log( 1, 2 ,SparkService.class,"Came to Started",traceId,deptCode,null);
						}
						catch (Exception e) {
							 AuditLoggerUtil.log(1,2,SparkService.class,e.getMessage(),traceId,deptCode,e);
							
						}
						
					}
					
					StructField[] allcols = null;
					if(requestedCols != null) {
					allcols = new StructField[requestedCols.size()];
					int r = 0;
					for (MetaData m : requestedCols) {
					    allcols[r] = DataTypes.createStructField(
					        m.getKey(),
					        m.getType() != null ? (m.getType().toString().equalsIgnoreCase("String") ? DataTypes.StringType 
					        		 : m.getType().equalsIgnoreCase("String") ? DataTypes.StringType
						                    : m.getType().equalsIgnoreCase("Long") ? DataTypes.LongType
						                    : m.getType().equalsIgnoreCase("Integer")
						                            ? DataTypes.IntegerType
						                            : m.getType().equalsIgnoreCase("Date")
						                                    ? DataTypes.DateType
						                                    : m.getType().equalsIgnoreCase("Boolean")
						                                            ? DataTypes.BooleanType
						                                            : m.getType().equalsIgnoreCase("Timestamp")
						                                                    ? DataTypes.TimestampType
						                                                    : m.getType().equalsIgnoreCase("Decimal")
						                                                            ? DataTypes.DoubleType
						                                                            : m
						                                                                            .getType()
						                                                                            .toString()
						                                                                            .equalsIgnoreCase(
						                                                                            		"Double")
						                                                                                    ? DataTypes.DoubleType
						                                                                                    : m
						                                                                                                    .getType()
						                                                                                                    .equalsIgnoreCase(
						                                                                                                    		"Float")
						                                                                                                            ? DataTypes.FloatType
						                                                                                                            : DataTypes.StringType): DataTypes.StringType,
					        true,
					        Metadata.empty()
					    );
					    r++;
					}
					}
					// The reader is picked by source type. existingCsv reads with a header row,
					// existingJson reads multi-line JSON, and any other type uses the spark-excel
					// format with a header, type inference and maxRowsInMemory of 5000. Its cell
					// address is built as 'sheet'!ColumnRow, so sheet Sheet1, column A and row 1
					// give 'Sheet1'!A1.
					Dataset<Row> fileDF = source.getSourceType().equalsIgnoreCase("existingCsv")
				            ? GlobalVar.spark.read().option("header", true).csv(fileName)
				            : source.getSourceType().equalsIgnoreCase("existingJson")
				            ? GlobalVar.spark.read().option("multiline", "true").json(fileName)
				            : GlobalVar.spark.read().format("com.crealytics.spark.excel").option("header", "true").option("inferSchema","true").option("maxRowsInMemory", 5000L).option("dataAddress", "'" + source.getDefaultSheetName() + "'!" + source.getColumnName() + source.getRowNumber()).load(fileName);
                    
					
		    	// Backticks let a file name that has dots or spaces serve as a table name, so the
		    	// query must refer to the view by this name. Since the session is shared, a later
		    	// call that uses the same name replaces this view.
		    	fileDF.createOrReplaceTempView("`"+source.getExistingFileName()+"`");
				
			String query =  source.getNewquery();
			 // The lazy group stops at the first closing }}, so {{a}} = {{b}} yields the two names
			 // a and b, not one.
			 Pattern p = Pattern.compile("\\{\\{(.*?)}}");
			    Matcher m = p.matcher(query);
			    Map<String, Object> paramValues = subDet.getParamValues();
			    if(paramValues == null) {
			    	paramValues = new HashMap<String, Object>();
			    }
			    // Every {{name}} placeholder in the query gets an entry, even without a value
			    while(m.find()) {
			    	if(!paramValues.containsKey(m.group(1)))
				    paramValues.put(m.group(1), null);
			    } 
			    // head holds the query text while it is rewritten; each step below replaces its
			    // whole content with a new string.
			    StringBuilder head = new StringBuilder(query.trim());
			    Map<String, Object> finalparams = new HashMap();
			    
			    List<DatasetDetails.Parameters> parameters = source.getParameters();
			    
			    for(Map.Entry<String, Object> entry : paramValues.entrySet()) 
			    {
			    	String key = entry.getKey();
			    	Object value = entry.getValue(); 
			    	// The declared type is found by parameter name in source.getParameters(), with
			    	// getParaDataType taking precedence over getDataType. A name with no
			    	// declaration gets an empty string and takes the default, quoted-string
			    	// branch.
			    	String paraDataType = parameters.stream().filter(map->key.equals(map.getName())).map(map->map.getParaDataType()!=null?map.getParaDataType():map.getDataType()).findFirst().orElse("");
			    	
			    	
			    	// An empty list adds nothing to finalparams, yet its placeholder is still
			    	// turned into a :name marker below.
			    	if(value instanceof List<?>) 
			    	{
			    		 List<?> valueList = (List<?>) value;	
			    		 // Two or more values are written directly into the SQL text as a
			    		 // comma-separated list, since one bound marker holds one value. For
			    		 // example, ids = [1, 2, 3] with Types.INTEGER turns IN ({{ids}}) into IN
			    		 // (1, 2, 3).
			    		 if(valueList.size()>1) 
			    		 {
			    			
				    		 Object valueStr;
			    			// Integer and decimal values are parsed first, so a non-numeric value
			    			// throws NumberFormatException and the whole call ends in the outer
			    			// handler with STOP. Boolean.parseBoolean never throws and turns
			    			// anything but true, in any case, into false.
			    			if(paraDataType.equalsIgnoreCase("Types.INTEGER")) {
					    		 valueStr = valueList.stream()
					                     .map(v -> Integer.parseInt(v.toString()))
					                     .map(String::valueOf)
					                     .collect(Collectors.joining(", "));
					    	 }else if(paraDataType.equalsIgnoreCase("Types.STRING")) {
					    		 // Strings, and any undeclared type in the last branch, are quoted
					    		 // and escaped by toSqlStringLiteral, so ["a", "b"] becomes 'a',
					    		 // 'b'.
					    		 valueStr = valueList.stream()
					                     .map(v -> toSqlStringLiteral(v))
					                     .collect(Collectors.joining(", "));
					    	 }else if(paraDataType.equalsIgnoreCase("Types.DECIMAL")) {
					    		 valueStr = valueList.stream()
					                     .map(v -> (Double.parseDouble(v.toString())))
					                     .map(String::valueOf)
					                     .collect(Collectors.joining(", "));
					    	 }else if(paraDataType.equalsIgnoreCase("Types.BOOLEAN")) {
					    		 valueStr = valueList.stream()
					                     .map(v -> (Boolean.parseBoolean(v.toString())))
					                     .map(String::valueOf)
					                     .collect(Collectors.joining(", "));
					    	 }
			    			else {
				    		 valueStr = valueList.stream()
				                     .map(v -> toSqlStringLiteral(v))
				                     .collect(Collectors.joining(", "));
			    			}
				    			
				    		 finalparams.put(entry.getKey(), valueStr);
				    		 
				    		 // quoteReplacement makes $ and \ in the joined values be copied as
				    		 // they are instead of being read as group references by replaceAll.
				    		 head.replace(0, head.length(),
				    				 head.toString().trim().replaceAll(";", "") 
				    				 .replaceAll("\\{\\{" + entry.getKey() + "}}", Matcher.quoteReplacement(finalparams.get(entry.getKey()).toString())));
				    		 
			    			 
			    		 }else if(valueList.size()==1) {
			    			 // A single value is stored as a typed Java object and bound by Spark
			    			 // through its :name marker, so it is not quoted here.
			    			 Object valueStr;
			    			 if(paraDataType.equalsIgnoreCase("Types.INTEGER")) {
			    				 valueStr = Integer.parseInt(valueList.get(0).toString());
					    	 }else if(paraDataType.equalsIgnoreCase("Types.STRING")) {
					    		 valueStr = valueList.get(0).toString();
					    	 }else if(paraDataType.equalsIgnoreCase("Types.DECIMAL")) {
					    		 valueStr = Double.parseDouble(valueList.get(0).toString());
					    	 }else if(paraDataType.equalsIgnoreCase("Types.BOOLEAN")) {
					    		 valueStr = Boolean.parseBoolean(valueList.get(0).toString());
					    	 }
					    	 else {
					    		 valueStr = valueList.get(0).toString();
					    	 }
				    		 finalparams.put(entry.getKey(), valueStr);
				    		}
			    	}else {
			    		// Values that are not lists, including the null put in for unsupplied
			    		// placeholders, go into finalparams as they are.
			    		finalparams.put(entry.getKey(), entry.getValue());
		    		}
			    	
			    	// Runs for every entry, so any placeholder still left becomes a marker such as
			    	// :n; for inlined lists the placeholder is already gone. Each pass also strips
			    	// every semicolon from the text, so a trailing ; never reaches Spark.
			    	head.replace(0, head.length(),
            head.toString().trim().replaceAll(";", "") 
            .replaceAll("\\{\\{" + entry.getKey() + "}}", ":" + entry.getKey()));
			    }
			    
			    Dataset<Row> resultDF = null;
			    // finalparams is empty only when there were no parameters or every value was an
			    // empty list; paramValues is then passed instead.
			    if(finalparams.size() == 0) {
			    	resultDF = GlobalVar.spark.sql(head.toString(), paramValues);
			    }else {
			    resultDF = GlobalVar.spark.sql(head.toString(), finalparams);
			    }
				// collectAsList pulls the whole result into driver memory before any row is handed
				// on.
				Iterator<Row> iterator = resultDF.collectAsList().iterator();
				List<Object> row = null;
				rowCount = 0;
				// Made for each call; it renders Date values (java.util.Date and subclasses such
				// as java.sql.Timestamp) as yyyy-MM-dd HH:mm:ss text.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				while (iterator.hasNext()) 
				{
					// A negative limit means no limit, zero returns no rows
					if (limit >= 0 && (limit <= 0 || rowCount >= limit)) 
					{
						callback.accept("STOP");
						break;
					}
					Row values = iterator.next();
					StructType meta = values.schema();
					String alias = null;Object o = null;
					row = new ArrayList<Object>();
					
					// k is the position of the current field in the Spark row. It must also
					// advance for skipped fields so that values.get(k) stays aligned with
					// meta.fields().
					int k = 0;
					for(StructField field : meta.fields())
					{
						// Pipeline runs match columns against the required list by metadata key;
						// other runs use the metadata alias. Both fall back to the Spark field
						// name when metadata has no entry for the field.
						if ("pipeline".equalsIgnoreCase(subDet.getExecutedFrom())) 
						{
							alias = metData != null && metData.get(field.name())!=null && metData.get(field.name()).getKey()!=null ? ""+metData.get(field.name()).getKey() : field.name();
							// An empty required list keeps every column; otherwise a column whose
							// name is not listed leaves no slot in the row.
							if (colRequested.size() != 0 && (colRequested.size() > 0 && 
									!colRequested.contains(alias)))
							{
								k++;
								continue;
							}
							
							
							o = values.get(k);
							// Columns whose metadata type is date, timestamp or datetime and whose
							// ctype is not blank are reformatted by changeDateFormat with that
							// ctype. A Date is first rendered with formatter so the converter
							// always gets text.
							if ((metData != null && metData.containsKey(field.name()))
									&& ((
										(metData.get(field.name()).getType().toString().equalsIgnoreCase("date") ||
										metData.get(field.name()).getType().toString().equalsIgnoreCase("timestamp")
										|| metData.get(field.name()).getType().toString().equalsIgnoreCase("datetime")
									))
									&& (metData.get(field.name()).getCtype() != null
											&& StringUtils.isNotBlank(metData.get(field.name()).getCtype().toString())) ))
							{
								// Nulls stay null instead of being passed to the converter.
								if (o != null)
								{
									DataCommonUtility dcu = new DataCommonUtility();
									row.add(dcu.changeDateFormat((o instanceof Date ? formatter.format(o) : o).toString(),
													metData.get(field.name()).getCtype().toString(), deptCode,
													traceId));
								}
								else
								{
									row.add(null);
								}
							}
							else if ((metData != null && metData.containsKey(field.name())) &&
									( metData.get(field.name()).getType().toString().equalsIgnoreCase("string")
									 && (metData.get(field.name()).getCtype() != null
									&& StringUtils.isNotBlank(metData.get(field.name()).getCtype().toString())) ))
								{
									if (o != null)
									{
										DataCommonUtility dcu = new DataCommonUtility();
										// String columns with a non-blank ctype go through
										// changeStringFormat the same way, keeping nulls as null.
										row.add(dcu.changeStringFormat((o instanceof Date ? formatter.format(o) : o).toString(),
														metData.get(field.name()).getCtype().toString(), deptCode,
														traceId));
									}
									else
									{
										row.add(null);
									}
								}
							else
							{
								// Any other value passes unchanged, except a Date, which becomes a
								// yyyy-MM-dd HH:mm:ss string.
								row.add(o instanceof Date ? formatter.format(o) : (o != null && o instanceof String ? o.toString() : o));
							}
						}
						else
						{
							// Outside pipelines the alias, not the key, decides whether a column
							// is kept; the formatting rules are the same as in the pipeline
							// branch.
							alias = metData != null && metData.get(field.name()) != null && metData.get(field.name()).getAlias()!=null
									? ""+metData.get(field.name()).getAlias() : field.name();
							if (colRequested.size() != 0 && colRequested.size() > 0 && 
									!colRequested.contains(alias)) 
							{
								k++;
								continue;
							}
							
							o = values.get(k);
							
							if ((metData != null && metData.containsKey(field.name()))
									&& 
											((metData.get(field.name()).getType().toString().equalsIgnoreCase("date") ||
													metData.get(field.name()).getType().toString().equalsIgnoreCase("timestamp")
													|| metData.get(field.name()).getType().toString().equalsIgnoreCase("datetime")
												) && 
												(metData.get(field.name()).getCtype() != null
											&& StringUtils.isNotBlank(metData.get(field.name()).getCtype().toString()))
									))
							{
								if (o != null)
								{
									DataCommonUtility dcu = new DataCommonUtility();
									row.add(dcu.changeDateFormat((o instanceof Date ? formatter.format(o) : o).toString(),
													metData.get(field.name()).getCtype().toString(), deptCode,
													traceId));
								}
								else
								{
									row.add(null);
								}
								
							}
							else if ((metData != null && metData.containsKey(field.name()))
									&& ((
									metData.get(field.name()).getType().toString().equalsIgnoreCase("string") &&
									(metData.get(field.name()).getCtype() != null
											&& StringUtils.isNotBlank(metData.get(field.name()).getCtype().toString())))
											))
							{
								if (o != null)
								{
									DataCommonUtility dcu = new DataCommonUtility();
									row.add(dcu.changeStringFormat((o instanceof Date ? formatter.format(o) : o).toString(),
													metData.get(field.name()).getCtype().toString(), deptCode,
													traceId));
								}
								else
								{
									row.add(null);
								}
							}
							else
							{
								// Unlike the pipeline branch, non-Date values are added exactly as
								// Spark returned them.
								row.add(o instanceof Date ? formatter.format(o) : o);
							}
						}
						k++;
					}
					
					// Each row is handed on as soon as it is built, and rowCount counts only those
					// rows, so a limit of 3 stops before the fourth.
					callback.accept(row);
					rowCount++;
				}
				// End marker after the last row; it is also the only message when the result is
				// empty.
				callback.accept("STOP");
			}
			else {
				// Excel sources are queried by DuckDBFileQueryService, which gets the same
				// callback.
				new DuckDBFileQueryService().getData(subDet, source, source.getFilePath(), callback, deptCode, traceId);
			}
			
		}
		catch (Exception e)
		{
			 // Any failure, such as a missing session, a parameter that fails to parse or a query
			 // error, is logged with its exception and ends the stream with STOP.
			 AuditLoggerUtil.log(6, 2, SparkService.class, e.getMessage(), traceId, deptCode, e);
			callback.accept("STOP");
		}
	}
	/**
	 * Describes the query's result columns instead of returning data. It runs the same file
	 * loading and placeholder rewriting as getData, reads the schema of the first result row, and
	 * passes one List<MetaData> and then STOP. A query with no rows, or a record limit of 0,
	 * yields STOP and no column list.
	 */
	@Override
	public void getMetaData(DatasetDetails subDet, DatasetDetails.Source source, Map<String, Object> extra_info,
			Consumer<Object> callback, String deptCode, String traceId) {
		try
		{
			// The branch order is the reverse of getData's: existingExcel goes to DuckDB first and
			// every other type runs through Spark.
			if (source.getSourceType().equalsIgnoreCase("existingExcel")) {
				new DuckDBFileQueryService().getMetaData(subDet, source, source.getFilePath(), callback, deptCode, traceId);
			}else {
				
				
			
			List<MetaData> requestedCols = subDet.getMetaData() != null ? subDet.getMetaData() : null;
			List<String> colRequested              = source.getRequiredCols();
			int          rowCount                  = 0;
			int                      limit         = subDet.getRecordLimit();
			Map<String, MetaData>    metData       = subDet.getMetaData() != null ? DataCommonUtility.getTransformedMetaData(subDet.getMetaData()) : null;
			String                   fileName      = source.getFilePath();
			 if (fileName == null || !Files.exists(Paths.get(fileName)))
			{
				callback.accept("STOP");
				return;
			}
			// Same lazy, shared session setup as in getData; a failure is only logged.
			if (GlobalVar.spark == null) {
			try{
				 AuditLoggerUtil.log( 1, 2 ,SparkService.class,"Came to Start",traceId,deptCode,null);							
				GlobalVar.spark = SparkSession.builder()
				.appName("AIV")
				.config("spark.master", "local")
				.config("spark.hadoop.fs.defaultFS", "file:///")
				.getOrCreate();
				AuditLoggerUtil.log( 1, 2 ,SparkService.class,"Came to Started",traceId,deptCode,null);
			}
			catch (Exception e) {
				 AuditLoggerUtil.log(1,2,SparkService.class,e.getMessage(),traceId,deptCode,e);
				
			}
			
		}
			// Reader choice and view registration match getData, so the query sees the same table
			// in both methods.
			Dataset<Row> fileDF = source.getSourceType().equalsIgnoreCase("existingCsv")
		            ? GlobalVar.spark.read().option("header", true).csv(fileName)
		            : source.getSourceType().equalsIgnoreCase("existingJson")
		            ? GlobalVar.spark.read().option("multiline", "true").json(fileName)
		            : GlobalVar.spark.read().format("com.crealytics.spark.excel").option("header", "true").option("inferSchema","true").option("maxRowsInMemory", 5000L).option("dataAddress", "'" + source.getDefaultSheetName() + "'!" + source.getColumnName() + source.getRowNumber()).load(fileName);
                    
				
	    	fileDF.createOrReplaceTempView("`"+source.getExistingFileName()+"`");
			String query =  source.getNewquery();
		
			 Pattern p = Pattern.compile("\\{\\{(.*?)}}");
			    Matcher m = p.matcher(query);
			    // The rewriting from here to the spark.sql call matches getData: placeholders get
			    // entries, lists of two or more values are inlined, and everything else is bound
			    // as a :name marker.
			    Map<String, Object> paramValues = subDet.getParamValues();
			    Map<String, Object> finalparams = new HashMap();
			    StringBuilder head = new StringBuilder(query.trim());
			    if(paramValues == null) {
			    	paramValues = new HashMap<String, Object>();
			    }
			    while(m.find()) {
			    	if(!paramValues.containsKey(m.group(1)))
			    		paramValues.put(m.group(1), null);
			    } 
			    
			    List<DatasetDetails.Parameters> parameters = source.getParameters();
			    for(Map.Entry<String, Object> entry : paramValues.entrySet()) 
			    {
			    	String key = entry.getKey();
			    	Object value = entry.getValue(); 
			    	String paraDataType = parameters.stream().filter(map->key.equals(map.getName())).map(map->map.getParaDataType()!=null?map.getParaDataType():map.getDataType()).findFirst().orElse("");
			    	
			    	
			    	if(value instanceof List<?>) 
			    	{
			    		 List<?> valueList = (List<?>) value;	
			    		 if(valueList.size()>1) 
			    		 {
			    			 Object valueStr;
			    			 if(paraDataType.equalsIgnoreCase("Types.INTEGER")) {
					    		 valueStr = valueList.stream()
					                     .map(v -> Integer.parseInt(v.toString()))
					                     .map(String::valueOf)
					                     .collect(Collectors.joining(", "));
					    	 }else if(paraDataType.equalsIgnoreCase("Types.STRING")) {
					    		 valueStr = valueList.stream()
					                     .map(v -> toSqlStringLiteral(v))
					                     .collect(Collectors.joining(", "));
					    	 }else if(paraDataType.equalsIgnoreCase("Types.DECIMAL")) {
					    		 valueStr = valueList.stream()
					                     .map(v -> (Double.parseDouble(v.toString())))
					                     .map(String::valueOf)
					                     .collect(Collectors.joining(", "));
					    	 }else if(paraDataType.equalsIgnoreCase("Types.BOOLEAN")) {
					    		 valueStr = valueList.stream()
					                     .map(v -> (Boolean.parseBoolean(v.toString())))
					                     .map(String::valueOf)
					                     .collect(Collectors.joining(", "));
					    	 }
	
			    			else {
			    				 valueStr = valueList.stream()
					                     .map(v -> toSqlStringLiteral(v))
					                     .collect(Collectors.joining(", "));
			    			}
				    			
				    		 finalparams.put(entry.getKey(), valueStr);
				    		 
				    		 head.replace(0, head.length(),
				    				 head.toString().trim().replaceAll(";", "") 
				    				 .replaceAll("\\{\\{" + entry.getKey() + "}}", Matcher.quoteReplacement(finalparams.get(entry.getKey()).toString())));
				    		 
			    			 
			    		 }else if(valueList.size()==1) {
			    			 Object valueStr;
			    			 if(paraDataType.equalsIgnoreCase("Types.INTEGER")) {
			    				 valueStr = Integer.parseInt(valueList.get(0).toString());
					    	 }else if(paraDataType.equalsIgnoreCase("Types.STRING")) {
					    		 valueStr = valueList.get(0).toString();
					    	 }else if(paraDataType.equalsIgnoreCase("Types.DECIMAL")) {
					    		 valueStr = Double.parseDouble(valueList.get(0).toString());
					    	 }else if(paraDataType.equalsIgnoreCase("Types.BOOLEAN")) {
					    		 valueStr = Boolean.parseBoolean(valueList.get(0).toString());
					    	 }
					    	 else {
					    		 valueStr = valueList.get(0).toString();
					    	 }

				    		 finalparams.put(entry.getKey(), valueStr);
				    		}
			    		}else {
			    			finalparams.put(entry.getKey(), entry.getValue());
		    		}
			    	
			    	head.replace(0, head.length(),
                    head.toString().trim().replaceAll(";", "") 
                    .replaceAll("\\{\\{" + entry.getKey() + "}}", ":" + entry.getKey()));
			    }
			    
			    	Dataset<Row> resultDF;
			    if(finalparams.size() == 0) {
			    	 resultDF = GlobalVar.spark.sql(head.toString(), paramValues);
			    }else {
			    	resultDF = GlobalVar.spark.sql(head.toString(), finalparams);
			    }
			    
				// The full result is collected even though only the first row's schema is read.
				Iterator<Row> iterator = resultDF.collectAsList().iterator();
				List<Object> row = null;
				int i = 0; rowCount = 0;
				// Only the first row is needed to read the column schema
				if (iterator.hasNext())
				{
					Row values = iterator.next();
					if (limit >= 0 && (limit <= 0 || rowCount >= limit)) 
					{
						callback.accept("STOP");
					}
					else
					{
				    i = 0;
					row = new ArrayList<Object>();
					List<MetaData> meta = new ArrayList<>();
					
					// frontSize is the count of columns from sources ordered before this one: the
					// sum of getColLength over sources with a smaller getSourceIndex, or 0 when
					// this index is -1. For example, earlier sources with 3 and 2 columns give 5,
					// so this source's first kept column gets updated index 5.
					int frontSize = source.getSourceIndex() != -1 ? subDet.getSources().stream().filter(z->z.getSourceIndex()<source.getSourceIndex()).mapToInt(z->z.getColLength()).sum() : 0;
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					MetaData columnMeta = new MetaData();
					List<MetaData> metaDatas   = new ArrayList<>();
					String alias = null;Object o = null;
		
		
					row = new ArrayList<Object>();
					int k =0;
					StructType schema = values.schema();
						for (StructField field : schema.fields()) {
						alias  =  field.name();
						// Spark's own type name, such as string, integer, double or timestamp,
						// taken from the result schema and not from the dataset's metadata.
						String type = field.dataType().typeName();
						  
											
					// Here a null required list also keeps every column, and columns are matched
					// by their Spark field name only.
					if (colRequested == null || colRequested.size() == 0 ||
						(colRequested.size() > 0 && colRequested.contains(alias)))
					{
						columnMeta = new MetaData();
						columnMeta.setKey(alias);
						columnMeta.setAlias(alias);
						columnMeta.setTableName(source.getName());
						columnMeta.setIndex(k);
						// k counts kept columns only, so indexes stay contiguous. With columns a,
						// b, c and only a and c required, c gets index 1.
						columnMeta.setUpdatedIndex(frontSize == 0 ? k : frontSize + k);
					    columnMeta.setType(type);
					    metaDatas.add(columnMeta);
							
							k++;
						
					}
					}
					
					// The whole column list goes out in one callback call, before STOP.
					callback.accept(metaDatas);
					callback.accept("STOP");
					}
				}
				// Also the only message when the result has no row to describe.
				callback.accept("STOP");
			}
			
				
			
			
		}
		catch (Exception e)
		{
			 // Failures are logged with their exception and end the stream with STOP, as in
			 // getData.
			 AuditLoggerUtil.log(6, 2, SparkService.class, e.getMessage(), traceId, deptCode, e);
			callback.accept("STOP");
		}
	}
	/**
	 * Returns an empty immutable map and reads neither argument.
	 */
	public Map<String, Object> getDataSourceDetails(Map<String, Object> availableSourceDetail, Map<String, Object> headers) {
		
		return Map.of();
	}
	/**
	 * Returns an empty immutable map without checking anything.
	 */
	public Map<String, Object> testConnection(Map<String, Object> sourceDetail) {
		
		return Map.of();
	}

	/**
	 * Wraps a value in single quotes for use in SQL text. Backslashes are escaped before quotes so
	 * that the backslashes added for quotes are not doubled: it's becomes 'it\'s' and a\b becomes
	 * 'a\\b'. A null value throws NullPointerException from toString.
	 */
	private static String toSqlStringLiteral(Object v)
	{
		return "'" + v.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	
}
