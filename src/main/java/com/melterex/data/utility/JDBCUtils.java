/*
 * Runs a data source's SQL on one JDBC connection and streams the outcome to a Consumer.
 * spfillBuffer handles a stored-procedure call with typed IN/OUT parameters, and fillBuffer
 * handles a script of ';'-separated statements that use {{name}} placeholders. Both run the
 * earlier statements first, read rows from the last one, derive column metadata with
 * mapResultSetMetaData and publish it into AivEtlObjects' static maps under keys taken from
 * extra_info. They then send either that metadata list or one message per row, ending with "STOP"
 * or with an error map followed by "STOP". The connection is opened in the constructor and closed
 * by closeConnections in each fill method's finally block, so an instance is spent after one fill
 * call.
 */
package com.melterex.data.utility;

import com.melterex.data.jobservices.DataCommonServices;
import com.melterex.data.services.AivEtlObjects;
import com.melterex.data.services.UnifiedBean;
import com.aivhub.data.dao.DataCommonUtility;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.data.dao.NamedPreparedStatement;
import com.aivhub.logs.AuditLoggerUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;

import org.apache.commons.lang3.StringUtils;

public class JDBCUtils {

	/**
	 * Dataset the source belongs to; its merge metadata map, its sibling sources (used for column
	 * offsets) and executedFrom are read during a fill.
	 */
	private DatasetDetails dsdetails;
	/**
	 * Aliases of the columns to keep; an empty list keeps every column.
	 */
	private List<String> colRequested;
	/**
	 * Column names whose metadata is flagged isremove and whose combined index goes into the
	 * shared removal list.
	 */
	private List<String> coltoBeRemoved;
	private String sourceName;
	private List<MetaData> metadata;
	/**
	 * Metadata-only mode: rows are capped, and the column metadata list is sent instead of, or
	 * before, the row messages.
	 */
	private boolean metaFlag;
    private Connection  con ;
    private String hdsName;
    private String uName;
	/**
	 * Query text from source.getNewquery(); it may hold several statements separated by ';', and
	 * the last of them yields the rows.
	 */
	private String query;
	/**
	 * Parameter values by name; spfillBuffer adds each {{name}} missing from the call text with a
	 * null value, so the map passed in is changed.
	 */
	private Map<String, Object> paramValues;
	/**
	 * Kept as fields so closeConnections can close them after either fill method.
	 */
	private ResultSet rs ;
	private NamedPreparedStatement prepStmt ;
	private List<Map<String,Object>> metaData;
	final DatasetDetails.Source source;
	boolean isAdvanceScript;
	String traceid;						
	String deptCode;
	/**
	 * Supplies the "metaIndex" and "finalMeta" strings that key this source's entries in
	 * AivEtlObjects' shared maps; if either is absent, the metadata steps throw.
	 */
	private Map<String,Object> extra_info;
	
	private ObjectMapper objectMapper =  new ObjectMapper();

	/**
	 * Copies the settings and opens the connection at once; query and isAdvanceScript come from
	 * source. If the lookup or getConnection fails, "STOP" is sent and the error is logged, con
	 * stays null, and a later fill call fails inside its own try and reports an error map.
	 */
	public JDBCUtils(DatasetDetails dsdetails,List<String> colRequested, String sourceName,List<MetaData> metadataIN,boolean metaFlag,Map<String, Object> paramValues,final DatasetDetails.Source source,List<String> coltoBeRemoved,final String traceid,Map<String,Object> extra_info,Consumer<Object> evtMessage) {
		this.dsdetails=dsdetails;
		this.colRequested = colRequested;             
		this.coltoBeRemoved = coltoBeRemoved;             
		this.sourceName = sourceName;
		this.metadata = metadataIN;
		this.metaFlag = metaFlag;
		this.hdsName = null;
		this.uName = source.getuName()!=null?source.getuName():null;
		this.query = source.getNewquery();
		this.paramValues = paramValues;
		this.source = source;
		this.isAdvanceScript = source.getisAdvanceScript();
		this.extra_info = extra_info;
		try {
			DatasetDetails.DataSource ext_ds = source.getDataSource();
			// The DataSource bean is fetched by the name its source's data source carries, and the
			// connection belongs to this instance until closeConnections.
			DataSource dataSourceBean = (DataSource) UnifiedBean.context.getBean(ext_ds.getDataSourceName());
			this.con = dataSourceBean.getConnection();
		}catch(Exception e) { 
  			evtMessage.accept("STOP"); 
			AuditLoggerUtil.log(1,2,JDBCUtils.class,e.getMessage(),traceid,deptCode,e);
}
	}

	/**
	 * Closes the result set, then the statement, then the connection, each only when present and
	 * not already closed, so dependents go before the connection that owns them. A failure sends
	 * "STOP" and is logged.
	 */
	public void closeConnections(Consumer<Object> evtMessage) {
		try {

			if (rs != null && !rs.isClosed()) {
				rs.close();
			}
			if (prepStmt != null) {
				prepStmt.close();
			}
			if (con != null && !con.isClosed()) {

				con.close();
			}
		}catch(Exception e) { 
  			evtMessage.accept("STOP"); 
			AuditLoggerUtil.log(1,2,JDBCUtils.class,"Connection: ","Connection close","Connection close",e);
}
	}
	
	/**
	 * Runs a stored-procedure call: every piece of the query before the last ';' is a plain
	 * statement, and the last piece is the call. Parameters are bound by position in the order of
	 * source.getParameters(), so that order must match the placeholders in the call. Rows come
	 * from the last registered OUT parameter or, when there is none, from the call's own result
	 * set.
	 */
	public void spfillBuffer(Consumer<Object> evtMessage,String executedFrom,int recordLimit,String deptCode,String vdeptCode) {
		try  {
			CallableStatement callableStatement = null;
			OracleConnection oconn = null;
	        String[] queries=query.split(";");
	        // An OUT cursor stays open only inside its transaction.
	        con.setAutoCommit(false);
		    // Each {{name}} becomes '?', so "{call p({{a}},{{b}})}" is prepared as "{call
		    // p(?,?)}"; the names are used below only to seed paramValues.
		    callableStatement = con.prepareCall(queries[queries.length-1].replaceAll("\\{\\{(.*?)}}" , "?"));
			
			// Metadata mode needs at most one row; otherwise recordLimit caps the rows and -1
			// means no cap. A limit of 0 is passed on too, and JDBC treats it as no limit.
			if(metaFlag) {
				callableStatement.setMaxRows(1);
			} else {
				if(recordLimit != -1) {
					callableStatement.setMaxRows(metaFlag?10:recordLimit);
				}
			}
			// With no declared parameters, the earlier statements run on the same connection,
			// inside the open transaction, before the call is executed as a query.
			if(source.getParameters().size() == 0) {
				for (int i = 0; i < queries.length; i++) {
					StringBuilder head = new StringBuilder(queries[i]);
					if (i == queries.length - 1) {
						queries[queries.length - 1] = head.toString().trim();
					} else {
						con.createStatement().execute(head.toString());
					}
				}
				rs = callableStatement.executeQuery();
			} else {
				// Every placeholder name in the call text gets a paramValues entry, null when
				// absent; existing values are kept.
				Pattern p = Pattern.compile("\\{\\{(.*?)}}");
				Matcher m = p.matcher(queries[queries.length-1]);
		        while (m.find()) {
		        	if(!paramValues.containsKey(m.group(1))) {
		        		paramValues.put(m.group(1),null);
		        	}
		        }
		        // index of the last registered OUT parameter, 0 if none
		        int resultParam = 0;
		        // JDBC positions start at 1 and advance once per declared parameter, even when its
		        // direction is neither IN, OUT nor INOUT.
		        int i = 1;
				for(DatasetDetails.Parameters Obj: source.getParameters()){
                    // The type is the text after the first '.' of paraDataType, else of dataType:
                    // "x.ARRAY" gives "ARRAY", and a value with no '.' is kept whole because
                    // indexOf returns -1 and the substring starts at 0.
                    String datatypes = Obj.getParaDataType()!=null?Obj.getParaDataType().substring(Obj.getParaDataType().indexOf(".")+1,Obj.getParaDataType().length()):Obj.getDataType()!=null?Obj.getDataType().substring(Obj.getDataType().indexOf(".")+1,Obj.getDataType().length()):null;
					// Direction comes from paraType, else from type; a null direction matches no
					// branch below and the position stays unbound.
					String paraType = Obj.getParaType()!=null?Obj.getParaType():Obj.getType()!=null?Obj.getType():null;			                                            
		            // Only the ORACLE branch handles ARRAY types, building an Oracle ARRAY of the
		            // SQL type named by procedureType through the unwrapped OracleConnection;
		            // MYSQl/MSSQL and every other type bind plain objects.
		            if("ORACLE".equalsIgnoreCase(source.getDataSourceType())){
		                if("IN".equalsIgnoreCase(paraType) || "INOUT".equalsIgnoreCase(paraType)) {
		                	// In metadata mode inputs carry no values: arrays get an ARRAY of
		                	// their type built from null, and everything else gets SQL null.
		                	if(metaFlag) {
		                		if("ARRAY".equalsIgnoreCase(datatypes)) {
									oconn = (OracleConnection)this.con.unwrap(OracleConnection.class); 
									if(Obj.getProcedureType()!=null) {
					                	callableStatement.setArray(i, oconn.createARRAY(Obj.getProcedureType(), null));
									}
									else {
					                	callableStatement.setObject(i,null);
									}
									
								}else{
				                	callableStatement.setObject(i,null);
								}
		                	}else {
				                if("ARRAY".equalsIgnoreCase(datatypes)) {
									oconn = (OracleConnection)this.con.unwrap(OracleConnection.class); 
									if(Obj.getProcedureType()!=null) {
					                	// The value's text, or else the default value, loses its
					                	// brackets and is split on ',', so "[a, b]" becomes the
					                	// elements "a" and " b", keeping the space.
					                	callableStatement.setArray(i, oconn.createARRAY(Obj.getProcedureType(), paramValues.get(Obj.getName())!=null?paramValues.get(Obj.getName()).toString().replaceAll("\\[","").replaceAll("\\]","").split(","):Obj.getDefaultValue()!=null?Obj.getDefaultValue().replaceAll("\\[","").replaceAll("\\]","").split(","):null));
									}
									else {
					                	// Without a procedureType the value is bound as trimmed
					                	// text with its brackets removed; the default value is
					                	// bound as it stands.
					                	callableStatement.setObject(i,(paramValues.get(Obj.getName())!=null?paramValues.get(Obj.getName()).toString().replaceAll("\\[","").replaceAll("\\]","").trim():Obj.getDefaultValue()));
									}
				                }else {
				                	callableStatement.setObject(i,(paramValues.get(Obj.getName())!=null?paramValues.get(Obj.getName()).toString().replaceAll("\\[","").replaceAll("\\]","").trim():Obj.getDefaultValue()));
				                }
		                	}

		                }
		                if("OUT".equalsIgnoreCase(paraType) || "INOUT".equalsIgnoreCase(paraType)) {
		                	// The OUT type code comes from getTypeConstant on the full
		                	// paraDataType or dataType, not on the part after '.'. An INOUT
		                	// parameter is both bound above and registered here, and resultParam
		                	// ends on the last OUT position.
		                	callableStatement.registerOutParameter(i, new DataCommonServices().getTypeConstant(Obj.getParaDataType()!=null?Obj.getParaDataType():Obj.getDataType()));
		        			resultParam = i;
		                }
        			}else if("MYSQl".equalsIgnoreCase(source.getDataSourceType()) || "MSSQL".equalsIgnoreCase(source.getDataSourceType())) {
		                if("IN".equalsIgnoreCase(paraType) || "INOUT".equalsIgnoreCase(paraType)) {
		                	if(metaFlag) {
			                	callableStatement.setObject(i,null);
		                	}else {
			                	// Brackets are stripped and ", " is folded to ",", so "[a, b]" is
			                	// bound as the single string "a,b". The default value is used when
			                	// the name has no value in paramValues.
			                	callableStatement.setObject(i,(paramValues.get(Obj.getName())!=null?paramValues.get(Obj.getName()).toString().replaceAll("\\[","").replaceAll("\\]","").replaceAll(", ",",").trim():Obj.getDefaultValue()!=null?Obj.getDefaultValue().replaceAll("\\[","").replaceAll("\\]","").replaceAll(", ",",").trim():null));
		                	}

		                }
		                if("OUT".equalsIgnoreCase(paraType) || "INOUT".equalsIgnoreCase(paraType)) {
		                	callableStatement.registerOutParameter(i, new DataCommonServices().getTypeConstant(Obj.getParaDataType()!=null?Obj.getParaDataType():Obj.getDataType()));
		        			resultParam = i;
		                }
                    }else{
		                if("IN".equalsIgnoreCase(paraType) || "INOUT".equalsIgnoreCase(paraType)) {
		                	if(metaFlag) {
			                	callableStatement.setObject(i,null);
		                	}else {
			                	callableStatement.setObject(i,(paramValues.get(Obj.getName())!=null?paramValues.get(Obj.getName()).toString().replaceAll("\\[","").replaceAll("\\]","").replaceAll(", ",",").trim():Obj.getDefaultValue()!=null?Obj.getDefaultValue().replaceAll("\\[","").replaceAll("\\]","").replaceAll(", ",",").trim():null));
		                	}

		                }
		                if("OUT".equalsIgnoreCase(paraType) || "INOUT".equalsIgnoreCase(paraType)) {
		                	callableStatement.registerOutParameter(i, new DataCommonServices().getTypeConstant(Obj.getParaDataType()!=null?Obj.getParaDataType():Obj.getDataType()));
		        			resultParam = i;
		                }
	                }
		            i++;
				}
    			// The earlier statements run only after binding, just before the call executes,
    			// within the same uncommitted transaction.
    			for(int queryIndex=0;queryIndex<queries.length;queryIndex++){
                     StringBuilder head = new StringBuilder(queries[queryIndex]);
                     if (queryIndex == queries.length - 1) {
                        queries[queries.length - 1] = head.toString().trim();
                     } else {
                            con.createStatement().execute(head.toString());
                     }
    			}
                callableStatement.execute();
				// The last OUT parameter's value is cast to ResultSet, so it must be a cursor; any
				// other type throws ClassCastException, and the error map below is sent.
				if(resultParam!=0) {
					rs=(ResultSet)callableStatement.getObject(resultParam);
				}
				else {
					// getResultSet returns null when the call's first result is an update count,
					// and the later rs.next() then throws into the catch below.
					rs = callableStatement.getResultSet();
				}
			}
			if(metaFlag) {
				Map<String, MetaData> metData = metadata!=null?DataCommonUtility.getTransformedMetaData(metadata):null;
			}
			
			// Required columns are the source's required list with its dynamic columns appended to
			// that same list.
			List<String> reqCols = source.getRequiredCols();
			if(source.getDynamicCols().size()>0) {
				reqCols.addAll(source.getDynamicCols());
			}

			// Metadata is read from rs when columns were requested. With none requested, the
			// stored metadata is reused when it is non-empty and executedFrom is set and is not
			// "pipeline"; otherwise it is read from rs. So a pipeline run with no requested
			// columns always derives metadata from the result set.
			List<Map<String,Object>> receivedMeta = colRequested!=null && colRequested.size()!=0?mapResultSetMetaData(rs,metadata,colRequested,sourceName,coltoBeRemoved,reqCols,executedFrom):(metadata.size()>0 && executedFrom != null && !executedFrom.equalsIgnoreCase("pipeline")?new ObjectMapper().convertValue(metadata, new TypeReference<List<Map<String,Object>>>(){}):mapResultSetMetaData(rs,metadata,colRequested,sourceName,coltoBeRemoved,reqCols,executedFrom));
			Map<String,Object> mergeData = dsdetails.getMergeMetaData();
			// Indexed by each entry's "key", keeping the first entry on duplicates. The result
			// overwrites same-key entries in the dataset's merge map before that map is stored in
			// allMeta.
			Map<String,Object> metaIndex = receivedMeta.stream()
					.collect(Collectors.toMap(z->z.get("key").toString(), z->z, (first, next) -> first));
			mergeData.putAll(metaIndex);
			AivEtlObjects.allMeta.put(extra_info.get("metaIndex").toString(), mergeData);
			int count = 0;
			boolean metaSent = false;
			// Stored metadata converted once to maps and handed to the row mappers for every row.
			List<Map<String,Object>> mm = objectMapper.convertValue(metadata, new TypeReference<List<Map<String,Object>>>(){});
			// No row count is checked here, so the cap rests on setMaxRows. Outside metadata mode
			// every row is sent. In metadata mode only the first row is handled, sent as a row map
			// for advance scripts or as the metadata list otherwise, and then the loop stops.
			while(rs.next()) {
				if(!metaFlag) {
					if(isAdvanceScript) {
						evtMessage.accept(advanceScriptResultSet(rs, mm,receivedMeta,colRequested,dsdetails.getExecutedFrom()!=null?dsdetails.getExecutedFrom():null,sourceName));
					} else {
						evtMessage.accept(mapResultSet(rs, mm,colRequested,dsdetails.getExecutedFrom()!=null?dsdetails.getExecutedFrom():null,sourceName,deptCode,traceid));
					}
				}else {
					if(isAdvanceScript) {
						evtMessage.accept(advanceScriptResultSet(rs, mm,receivedMeta,colRequested,dsdetails.getExecutedFrom()!=null?dsdetails.getExecutedFrom():null,sourceName));
					} else {
						evtMessage.accept(receivedMeta);
						metaSent = true;
					}
					break;
				}
			}
			// The rs.next() call runs first and moves the cursor. With metaFlag, the metadata list
			// is sent here when no row was read or when the advance-script branch sent a row map
			// in its place.
			if(!rs.next() && metaFlag && !metaSent) {
				evtMessage.accept(receivedMeta);
			}
			// "STOP" ends the stream on success; on failure the error map comes first and then
			// "STOP".
			evtMessage.accept("STOP");
		} catch (Exception e) {
			AuditLoggerUtil.log(1,2,JDBCUtils.class,"Connection: ",traceid,deptCode,e);
			Map<String,Object> err = new HashMap<>();
			err.put("error", e.getMessage()!=null?e.getMessage().toString():"Please check logs.");
			evtMessage.accept(err);
			evtMessage.accept("STOP");
		}
		finally {
			closeConnections(evtMessage);
		}
	}
	/**
	 * Runs a script of ';'-separated statements through NamedPreparedStatement, binding values by
	 * name, and streams the rows of the last statement. Unlike spfillBuffer, it counts rows itself
	 * in the loop condition. In metadata mode with an advance script, it keeps sending row lists
	 * after the metadata.
	 */
	public void fillBuffer(Consumer<Object> evtMessage,String executedFrom,int recordLimit,String deptCode,String vdeptCode) {
		try  {
			DatasetDetails.DataSource ext_ds = source.getDataSource();
			// Trimming first, together with split dropping trailing empty strings, means a final
			// ';' leaves no empty last piece; blank pieces between semicolons are skipped.
			String queries[] = query.trim().split(";");
	        con.setAutoCommit(false);
	        for(int i=0;i<queries.length;i++) {
		        if(queries[i].trim().length()>0) {
		        	StringBuilder head = new StringBuilder(queries[i].trim());
		        	if (i == queries.length - 1) {
		        		queries[queries.length-1] = head.toString().trim();
					} else {
						// {{name}} is rewritten to :name, so "WHERE r = {{region}}" becomes "WHERE
						// r = :region", and paramValues is passed along with the statement.
						prepStmt = new NamedPreparedStatement(con,head.toString().trim().replaceAll(";", "").replaceAll("\\{\\{(.*?)}}" , ":$1"),paramValues);
		        		prepStmt.execute();
					}
		        }
	        }
	        // The last piece becomes the statement whose rows are read; it stays in prepStmt so
	        // closeConnections closes it.
	        prepStmt = new NamedPreparedStatement(con,queries[queries.length-1].trim().replaceAll(";", "").replaceAll("\\{\\{(.*?)}}" , ":$1"),paramValues);
	        // For dremio the parameters are not bound here.
	        if(!ext_ds.getDataSourceType().equals("dremio")) {
		        // Each entry is bound by name: null as SQL null, a single object as is, a
		        // collection of two or more elements as an array, and a one-element collection as
		        // its element. An empty collection leaves the list empty, so ll.get(0) throws
		        // IndexOutOfBoundsException, which the outer catch reports as an error map.
		        paramValues.keySet().forEach(l->{
					try {
						int s=0;
						List ll = new ArrayList();
						if(paramValues.get(l)==null) {
							ll.add(null);
						}else if(!(paramValues.get(l) instanceof Collection)){
							ll.add(paramValues.get(l));
							s=0;
						}else {
							// An ArrayList is used directly; any other collection is copied into
							// the new list.
							if(paramValues.get(l) instanceof ArrayList) {
								ll=(ArrayList)paramValues.get(l);	
							}else {
								ll.addAll((Collection)paramValues.get(l));
							}
							s=ll.size();
						}
						if(s>1){
							prepStmt.setArray(l,ll);
						}else {
							if(ll.get(0)==null) {
								prepStmt.setNull(l,null);
							}else {
								prepStmt.setObject(l,ll.get(0));
							}
						}
					} catch (SQLException e) {
						// The lambda cannot throw the checked SQLException, so it is rethrown as
						// BreakException to leave forEach.
						throw new BreakException(null, e);
					}
				});
	        }
    		// Only a positive limit sets maxRows, and metadata mode caps it at 10; -1 and 0 leave
    		// it unset.
    		if(recordLimit > 0) { 	
				prepStmt.setMaxRows(metaFlag?10:recordLimit);
		}
			if(metaFlag) {
				Map<String, MetaData> metData = metadata!=null?DataCommonUtility.getTransformedMetaData(metadata):null;
			}
	        rs = prepStmt.executeQuery();

			List<String> reqCols = source.getRequiredCols();
			if(source.getDynamicCols().size()>0) {
				reqCols.addAll(source.getDynamicCols());
			}
			List<Map<String,Object>> receivedMeta = colRequested!=null && colRequested.size()!=0?mapResultSetMetaData(rs,metadata,colRequested,sourceName,coltoBeRemoved,reqCols,executedFrom):(metadata.size()>0 && executedFrom != null && !executedFrom.equalsIgnoreCase("pipeline")?new ObjectMapper().convertValue(metadata, new TypeReference<List<Map<String,Object>>>(){}):mapResultSetMetaData(rs,metadata,colRequested,sourceName,coltoBeRemoved,reqCols,executedFrom));
			Map<String,Object> mergeData = dsdetails.getMergeMetaData();
			Map<String,Object> metaIndex = receivedMeta.stream()
					.collect(Collectors.toMap(z->z.get("key").toString(), z->z, (first, next) -> first));
			mergeData.putAll(metaIndex);
			AivEtlObjects.allMeta.put(extra_info.get("metaIndex").toString(), mergeData);
			int count = 0;
			boolean metaSent = false;
			List<Map<String,Object>> mm = objectMapper.convertValue(metadata, new TypeReference<List<Map<String,Object>>>(){});
			// rs.next() runs before the limit test, and count++ compares before incrementing. With
			// recordLimit 3, rows pass at count 0, 1 and 2, and the fourth row is fetched but
			// stopped. A limit of 0, or any negative value other than -1, lets no row through.
			while(rs.next() && (recordLimit == -1 || (recordLimit > 0  && recordLimit>count++)  )) {
				if(!metaFlag) {
					if(isAdvanceScript) {
						evtMessage.accept(advanceScriptResultSet(rs, mm,receivedMeta,colRequested,dsdetails.getExecutedFrom()!=null?dsdetails.getExecutedFrom():null,sourceName));
					} else {
						evtMessage.accept(mapResultSet(rs, mm,colRequested,dsdetails.getExecutedFrom()!=null?dsdetails.getExecutedFrom():null,sourceName,deptCode,traceid));
					}
				}else {
					// In metadata mode the metadata list is sent once, before the first row. An
					// advance script then also gets each row as a list from mapResultSet, up to
					// the limit, while other sources stop after the first row.
					if(!metaSent) {
						evtMessage.accept(receivedMeta);
						metaSent = true;
					}
					if(isAdvanceScript) {
						evtMessage.accept(mapResultSet(rs, mm,colRequested,dsdetails.getExecutedFrom()!=null?dsdetails.getExecutedFrom():null,sourceName,deptCode,traceid));
					} else {
						break;
					}
				}
			}
			// Covers metadata mode with no rows, where the metadata list is still sent; rs.next()
			// runs first here too.
			if(!rs.next() && metaFlag && !metaSent) {
				evtMessage.accept(receivedMeta);
			}
			evtMessage.accept("STOP");
		}catch(Exception e) {
			AuditLoggerUtil.log(1,2,JDBCUtils.class,"Connection: ",traceid,deptCode,e);
			Map<String,Object> err = new HashMap<>();
			err.put("error", e.getMessage()!=null?e.getMessage().toString():"Please check logs.");
			evtMessage.accept(err);
			evtMessage.accept("STOP");
		}
		finally {
			closeConnections(evtMessage);
		}
	}
	/**
	 * Maps the current row to column-ordered entries keyed by the stored metadata's "key" for the
	 * column label, or by the label itself. A column is kept when colRequested is empty or names
	 * either that key or the raw label. java.util.Date values, which include JDBC timestamps and
	 * dates, become "yyyy-MM-dd HH:mm:ss" text; other values pass through unchanged.
	 */
	private Map<String,Object> advanceScriptResultSet(ResultSet rs, List<Map<String,Object>> metadataIN, List<Map<String,Object>> updatedmetadataIN,List<String> colRequested, String executedFrom,String name) throws SQLException {
		Map<String, Map<String, Object>> metData = metadataIN!=null?DataCommonUtility.getTransformedMetaDatas(metadataIN):null;
		Map<String, Map<String, Object>> updatedmetData = updatedmetadataIN!=null?DataCommonUtility.getTransformedMetaDatas(updatedmetadataIN):null;
		ObjectMapper mapper = new ObjectMapper();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ResultSetMetaData meta = rs.getMetaData();
		int columnCount = meta.getColumnCount();
        String aliasKey = null;
		String key = null;
		Object o = null;
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 1; i <= columnCount; i++) {
			key = meta.getColumnLabel(i);
		    // A metadata entry without a "key" falls back to the label, so a label "AMT" whose
		    // entry has key "amount" is stored under "amount".
		    aliasKey = (metData!=null && metData.get(meta.getColumnLabel(i))!=null && (String)metData.get(meta.getColumnLabel(i)).get("key")!=null? metData.get(meta.getColumnLabel(i)).get("key").toString(): meta.getColumnLabel(i));
			if (colRequested.size() == 0 || (colRequested.size() > 0 && (colRequested.contains(aliasKey) || colRequested.contains(key)))) {
				o = rs.getObject(i);
				map.put(aliasKey, o instanceof Date ? formatter.format(o) : o);
			}
		}
		return map;			
	}
	/**
	 * Turns the current row into a bare list of the kept columns' values in column order, so
	 * positions line up with the kept metadata entries rather than with raw column numbers. Each
	 * column is matched by label against the stored metadata. In a pipeline run the kept name is
	 * that entry's "key", otherwise its "alias", with the label as fallback.
	 */
	private List<Object> mapResultSet(ResultSet rs, List<Map<String,Object>> metadataIN,List<String> colRequested, String executedFrom,String name,String deptCode,String traceid) throws SQLException {
		Map<String, Map<String, Object>> metData = metadataIN!=null?DataCommonUtility.getTransformedMetaDatas(metadataIN):null;
		ObjectMapper mapper = new ObjectMapper();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ResultSetMetaData meta = rs.getMetaData();
		int columnCount = meta.getColumnCount();
		Map<String, Object> map = new HashMap<>();
        String aliasKey = null;
		Object o = null;
		List<Object> array = new ArrayList<>();
		for (int i = 1; i <= columnCount; i++) {
				if("pipeline".equalsIgnoreCase(executedFrom)) {
				    aliasKey = (metData!=null && metData.get(meta.getColumnLabel(i))!=null && (String)metData.get(meta.getColumnLabel(i)).get("key")!=null? metData.get(meta.getColumnLabel(i)).get("key").toString(): meta.getColumnLabel(i));
					if (colRequested.size() == 0 || (colRequested.size() > 0 && (colRequested.contains(aliasKey)))) {
						o = rs.getObject(i);
						// A date, timestamp or datetime column with a non-blank ctype is
						// reformatted: the value becomes text first, with Dates as yyyy-MM-dd
						// HH:mm:ss, and is then passed to changeDateFormat with that ctype. A null
						// value stays null.
						if(metData.containsKey(meta.getColumnLabel(i)) && (metData.get(meta.getColumnLabel(i)).get("type").toString().equalsIgnoreCase("date") || metData.get(meta.getColumnLabel(i)).get("type").toString().equalsIgnoreCase("timestamp") || metData.get(meta.getColumnLabel(i)).get("type").toString().equalsIgnoreCase("datetime")) && metData.get(meta.getColumnLabel(i)).get("ctype")!=null && StringUtils.isNotBlank(metData.get(meta.getColumnLabel(i)).get("ctype").toString())) {
							if(o!=null) {
								array.add(DataCommonUtility.changeDateFormat((o instanceof Date ? formatter.format(o) : o ).toString(),metData.get(meta.getColumnLabel(i)).get("ctype").toString(),deptCode,traceid));
							}else {
								array.add(null);
							}
						}else if(metData.containsKey(meta.getColumnLabel(i)) && metData.get(meta.getColumnLabel(i)).get("type").toString().equalsIgnoreCase("string") && metData.get(meta.getColumnLabel(i)).get("ctype")!=null && StringUtils.isNotBlank(metData.get(meta.getColumnLabel(i)).get("ctype").toString())) {
							if(o!=null) {
								array.add(DataCommonUtility.changeStringFormat((o instanceof Date ? formatter.format(o) : o ).toString(),metData.get(meta.getColumnLabel(i)).get("ctype").toString(),deptCode,traceid));
							}else {
								array.add(null);
							}
						}else {
							array.add(o instanceof Date ? formatter.format(o) : (o!=null && o instanceof String?o.toString():o));
						}
					}
				}else {
				    // Outside a pipeline the alias, not the key, decides whether the column is
				    // requested; the value handling is the same as above.
				    aliasKey = (metData!=null && metData.get(meta.getColumnLabel(i))!=null && (String)metData.get(meta.getColumnLabel(i)).get("alias")!=null? metData.get(meta.getColumnLabel(i)).get("alias").toString(): meta.getColumnLabel(i));
					if (colRequested.size() == 0 || (colRequested.size() > 0 && (colRequested.contains(aliasKey)))) {
						o = rs.getObject(i);
						if(metData.containsKey(meta.getColumnLabel(i)) && (metData.get(meta.getColumnLabel(i)).get("type").toString().equalsIgnoreCase("date") || metData.get(meta.getColumnLabel(i)).get("type").toString().equalsIgnoreCase("timestamp") || metData.get(meta.getColumnLabel(i)).get("type").toString().equalsIgnoreCase("datetime")) && metData.get(meta.getColumnLabel(i)).get("ctype")!=null && StringUtils.isNotBlank(metData.get(meta.getColumnLabel(i)).get("ctype").toString())) {
							if(o!=null) {
								array.add(DataCommonUtility.changeDateFormat((o instanceof Date ? formatter.format(o) : o ).toString(),metData.get(meta.getColumnLabel(i)).get("ctype").toString(),deptCode,traceid));
							}else {
								array.add(null);
							}
						}else if(metData.containsKey(meta.getColumnLabel(i)) && metData.get(meta.getColumnLabel(i)).get("type").toString().equalsIgnoreCase("string") && metData.get(meta.getColumnLabel(i)).get("ctype")!=null && StringUtils.isNotBlank(metData.get(meta.getColumnLabel(i)).get("ctype").toString())) {
							if(o!=null) {
								array.add(DataCommonUtility.changeStringFormat((o instanceof Date ? formatter.format(o) : o ).toString(),metData.get(meta.getColumnLabel(i)).get("ctype").toString(),deptCode,traceid));
							}else {
								array.add(null);
							}
						}else {
							array.add(o instanceof Date ? formatter.format(o) : o);
						}
					}
				}
		}
		return array;			
	}
        
	/**
	 * Builds one MetaData per kept column of rs and returns them as maps. Along the way it records
	 * required columns in the shared finalMeta map and indices to drop in finalRemoval, both under
	 * extra_info's "finalMeta" key. Any exception is logged, and null is returned.
	 */
	private List<Map<String,Object>>  mapResultSetMetaData(ResultSet rs, List<MetaData> metadataIN,List<String> colRequested,String name,List<String> coltoBeRemoved,List<String> reqCols,String executedFrom) {
		try {
			List<Integer> tobeRemoved = new ArrayList<>();
			// frontSize shifts this source's columns past those of sources with a lower
			// sourceIndex: with earlier sources of 3 and 2 columns it is 5, so the first kept
			// column gets updatedIndex 5. A sourceIndex of -1 gives 0.
			int frontSize = source.getSourceIndex()!=-1?dsdetails.getSources().stream().filter(z->z.getSourceIndex()<source.getSourceIndex()).mapToInt(z->z.getColLength()).sum():0;
			Map<String, MetaData> metData = metadataIN!=null?DataCommonUtility.getTransformedMetaData(metadataIN):null;
			ObjectMapper mapper = new ObjectMapper();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ResultSetMetaData meta = rs.getMetaData();
			int columnCount = meta.getColumnCount();
			MetaData columnMeta =  new MetaData();
			String aliasKey = null;
			Object o = null;
			List<MetaData> metaData = new ArrayList<>();
			// position among the columns that were kept
			int k = 0;
			for (int i = 1; i <= columnCount; i++) {
				String key = meta.getColumnName(i);
			    // The alias comes from the stored metadata for the column label, else from the
			    // label, and requested columns are matched against it.
			    aliasKey = (metData!=null && metData.get(meta.getColumnLabel(i))!=null && metData.get(meta.getColumnLabel(i)).getAlias()!=null? metData.get(meta.getColumnLabel(i)).getAlias(): meta.getColumnLabel(i));
				if (colRequested == null || colRequested.size() == 0 || (colRequested.size() > 0 && (colRequested.contains(aliasKey) ))) {				
					columnMeta = new MetaData();
					columnMeta.setKey("pipeline".equalsIgnoreCase(executedFrom) ? meta.getColumnName(i) :meta.getColumnName(i));
					columnMeta.setAlias(aliasKey);
					columnMeta.setTableName(name);
					columnMeta.setIndex(k);
					columnMeta.setUpdatedIndex((frontSize == 0?k:(frontSize+k)));
					// Removal is matched on the column name, not the alias, and records the
					// combined index.
					if(coltoBeRemoved.size()>0 && coltoBeRemoved.contains(meta.getColumnName(i))) {
						columnMeta.setIsremove(true);
						tobeRemoved.add(columnMeta.getUpdatedIndex());
					}
					try {
						// The type is the simple name of the driver's Java class, such as
						// "BigDecimal" for java.math.BigDecimal; a class that cannot be loaded
						// gives an empty type.
						columnMeta.setType(Class.forName(meta.getColumnClassName(i)).getSimpleName());
					} catch (ClassNotFoundException e) {
						columnMeta.setType("");
					}		
					if(metData!=null && metData.get(meta.getColumnLabel(i))!=null && StringUtils.isNotBlank(metData.get(meta.getColumnLabel(i)).getCtype())) {
						columnMeta.setCtype(metData.get(meta.getColumnLabel(i)).getCtype());
					}		
					if(metData!=null && metData.get(meta.getColumnLabel(i))!=null && StringUtils.isNotBlank(metData.get(meta.getColumnLabel(i)).getDtype())) {
						columnMeta.setDtype(metData.get(meta.getColumnLabel(i)).getDtype());
					}									
					metaData.add(columnMeta);
					// Only required columns, or all kept columns when reqCols is null or empty,
					// enter finalMeta, keyed by the combined index; the map for this key is
					// created on first use.
					if (reqCols == null || reqCols.size() == 0 || (reqCols.size() > 0 && (reqCols.contains(aliasKey)))) {
						if(!AivEtlObjects.finalMeta.containsKey(extra_info.get("finalMeta").toString())) {
							AivEtlObjects.finalMeta.put(extra_info.get("finalMeta").toString(),new HashMap<>());
						}
						// An alias such as "SUM_AIV_AGG_amount" splits into "SUM" and "amount";
						// when "amount" has stored metadata, that entry is recorded instead of the
						// new one.
						String[] s = aliasKey.split("_AIV_AGG_");
						if(s.length>1 && metData.containsKey(s[1])) {
							AivEtlObjects.finalMeta.get(extra_info.get("finalMeta").toString()).put((frontSize == 0?k:(frontSize+k)), metData.get(s[1]));
						}else {
							AivEtlObjects.finalMeta.get(extra_info.get("finalMeta").toString()).put((frontSize == 0?k:(frontSize+k)), columnMeta);
						}
					}
					k++;
				}
			}
			// Indices are appended to the list under the finalMeta key plus "_removal", so runs
			// that share the key accumulate entries, and duplicates are kept.
			if(!AivEtlObjects.finalRemoval.containsKey(extra_info.get("finalMeta").toString()+"_removal")) {
				AivEtlObjects.finalRemoval.put(extra_info.get("finalMeta").toString()+"_removal",new ArrayList<>());
			}
			AivEtlObjects.finalRemoval.get(extra_info.get("finalMeta").toString()+"_removal").addAll(tobeRemoved);
			// Converted to maps so callers can read "key" and the other fields by name.
			return objectMapper.convertValue(metaData, new TypeReference<List<Map<String,Object>>>(){});			
		}
		catch (Exception e) {
			AuditLoggerUtil.log(1,2,JDBCUtils.class,"Connection: ",traceid,deptCode,e);
		}
		return null;			
	}
}
