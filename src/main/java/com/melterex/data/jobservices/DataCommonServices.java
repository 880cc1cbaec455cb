/*
 * Prepares a dataset source for fetching and then hands it to a datasource implementation.
 * getFetchAllData works out the required columns, may rewrite the source query through QueryUtils,
 * gathers parameter values and merges column metadata into static maps in AivEtlObjects, keyed by
 * the "metaIndex" and "finalMeta" entries of extra_info. It then normalises the CSV separator,
 * creates the CommonDatasource class named by the caller and calls getData or getMetaData on it.
 * getFetchData follows a similar path for JDBC sources through JDBCUtils. Failures are logged and
 * then either signalled to the consumer with "STOP" or returned as null.
 */
package com.melterex.data.jobservices;

import com.melterex.data.services.AivEtlObjects;
import com.melterex.data.services.DuckDBQueryUtil;
import com.melterex.data.services.QueryUtils;
import com.melterex.data.utility.JDBCUtils;
import com.aivhub.data.dao.CommonDatasource;
import com.aivhub.data.dao.DataCommonUtility;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.DatasetDetails.Parameters;
import com.aivhub.data.dao.DatasetDetails.Source;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import oracle.jdbc.OracleTypes;

public class DataCommonServices implements Serializable {

	/**
	 * When the source has a tables map, metadata comes from the details, then from the source. If
	 * neither has any, or the list is empty and the tables map has an entry under the source name,
	 * that entry's column list is converted to MetaData by Jackson. Returns an empty list rather
	 * than null on success and null on any exception.
	 */
	public List<MetaData> getMetaDataFromSource(final DatasetDetails details, final Source source, String deptCode,
			String traceid) {
		try {

			List<MetaData> metaData;
			if (source.getTables() != null && source.getTables().size() > 0) {
				metaData = details.getMetaData() != null ? details.getMetaData()
						: source.getMetaData() != null ? source.getMetaData() : null;
				// addAll appends to the list taken from the details or the source, so that
				// object's own list is filled in place.
				if (metaData == null || (metaData.size() == 0 && source.getTables().containsKey(source.getName()))) {
					if (metaData == null) {
						metaData = new ArrayList<MetaData>();
					}
					metaData.addAll(new ObjectMapper().convertValue(source.getTables().get(source.getName()),
							new TypeReference<List<MetaData>>() {
							}));
				}

			} else {
				metaData = details.getMetaData();
			}
			return metaData == null ? new ArrayList<MetaData>() : metaData;
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, DataCommonServices.class,
					e.getMessage(), traceid, deptCode, e);
			return null;
		}

	}

	/**
	 * Order matters here. getRequiredColumns fills colRequested, and setRequiredCols then replaces
	 * the source's required columns with that computed list. The query rewrite, metadata building
	 * and the chosen datasource implementation all read from it afterwards.
	 */
	public void getFetchAllData(DatasetDetails details, Source source, Map<String, Object> extra_info,
			Consumer<Object> buf, String deptCode, String traceid, String sourceSystem, String classname) {

		try {

			String uName = source.getuName();
			int recordLimit = details.getRecordLimit();
			String sourceName = source.getName();
			boolean isAdvanceScriptRequired = source.getisAdvanceScript();
			boolean isPipe = details.getFetchType() != null && "pipeline".equalsIgnoreCase(details.getFetchType());
			String filePath = source.getFilePath();

			List<Integer> indexIncluded = new ArrayList<Integer>();
			List<String> colstoBeRemoved = new ArrayList<String>();
			List<String> colRequested = new ArrayList<>();
			List<String> metaColumns = source.getRequiredCols();

			getRequiredColumns(details, source, sourceName, colRequested, colstoBeRemoved, deptCode, traceid);
			source.setRequiredCols(colRequested);
			// Only these sources take part in query rewriting: sources flagged to use a query, and
			// sources whose type is bigQuery, parquet or jdbc, compared case-insensitively.
			if (source.isUseQuery() || source.getSourceType().equalsIgnoreCase("bigQuery")
					|| source.getSourceType().equalsIgnoreCase("parquet")
					|| source.getSourceType().equalsIgnoreCase("jdbc")) {
				String query = source.getQuery();
				List<String> dynamicCols = new ArrayList<String>();

				// The query is rewritten when the fetch type is set and is neither "pipeline" nor
				// "pds", when no fetch type is set and lazy loading is on, or for a dremio data
				// source. Example: fetch type "pipeline" on a non-dremio source keeps the original
				// query as newquery.
				if ((details.getFetchType() != null && !details.getFetchType().toString().equalsIgnoreCase("pipeline")
						&& !details.getFetchType().toString().equalsIgnoreCase("pds"))
						|| (details.getFetchType() == null && details.isLazyLoad())
						|| (source.getDataSourceType() != null
								&& source.getDataSourceType().equalsIgnoreCase("dremio"))) {
					String sql = QueryUtils.createQuery(details, source, source.getDataSourceType (), colRequested, colstoBeRemoved, query,
							details.getMetaData(), dynamicCols, deptCode, details.isMetaFlag(), uName, traceid);

					// Columns that QueryUtils adds to dynamicCols are appended to colRequested, so
					// the metadata step below also keeps them.
					if (dynamicCols.size() > 0) {
						colRequested.addAll(dynamicCols);
					}
					source.setDynamicCols(dynamicCols);
					source.setNewquery(sql);
					query = sql;
				}
				else {
					source.setNewquery(query);
				}
			}
			Map<String, Object> paramValues = new HashMap<String, Object>();
			// Parameter values are collected only for ParameterDataset sources and are stored back
			// on the details. They are read from the source's original query, not the rewritten
			// one.
			if (source.getType() != null && source.getType().equals("ParameterDataset")) {
				paramValues.putAll(
						getParameterFromSource(details, source, paramValues, source.getQuery(), deptCode, traceid));

				details.setParamValues(paramValues);
			}

			Map<String, MetaData> metData = new HashMap<String, MetaData>();
			// The metadata merge runs only when the details carry metadata. getMetaData receives
			// the source's current metadata and returns the trimmed list that replaces it.
			if (details.getMetaData() != null && details.getMetaData().size() > 0) {
				metData.putAll(DataCommonUtility.getTransformedMetaData(details.getMetaData()));
				source.setMetaData(getMetaData(source, details, extra_info, source.getMetaData(), colRequested,
						sourceName, colstoBeRemoved, source.getRequiredCols(), details.getExecutedFrom(),
						indexIncluded));

				// Precondition: extra_info must hold "metaIndex" and AivEtlObjects.allMeta must
				// already hold a map under that value. Otherwise the merge below throws, and the
				// catch block logs and sends "STOP".
				Map<String, Object> mergeData = (Map<String, Object>) AivEtlObjects.allMeta
						.get(extra_info.get("metaIndex").toString());
				List<MetaData> receivedMeta = source.getMetaData();
				// Each MetaData is converted to a Map keyed by its key. When two entries share a
				// key, the merge function keeps the first one.
				Map<String, Object> metaIndex = receivedMeta.stream()
						.collect(Collectors.toMap(map1 -> (map1.getKey()),
								map1 -> (new ObjectMapper().convertValue(map1, Map.class)), (existingValue, newValue) -> {
									return existingValue;
								}));

				mergeData.putAll(metaIndex);

				AivEtlObjects.allMeta.put(extra_info.get("metaIndex").toString(), mergeData);

			}

			// For "existingCsv" sources the separator is reduced to a single char. Examples: "Tab"
			// gives '\t', "pipe" or "|" gives '|', "#" gives '#', any other string longer than one
			// character gives ',', and null or a non-string value also gives ','.
			if (sourceSystem.equalsIgnoreCase("existingCsv")) {
			    Object separatorObj = source.getSeperator();
			    char seperator;
			    if (separatorObj instanceof Character) {
			        seperator = (Character) separatorObj;
			    } else if (separatorObj instanceof String) {
			        String separatorStr = ((String) separatorObj);
			        switch (separatorStr.toLowerCase()) {
			            case "tab":
			                seperator = '\t';
			                break;
			            case "comma":
			            case ",":
			                seperator = ',';
			                break;
			            case "semicolon":
			            case ";":
			                seperator = ';';
			                break;
			            case "pipe":
			            case "|":
			                seperator = '|';
			                break;
			            default:
			                if (separatorStr.length() == 1) {
			                    seperator = separatorStr.charAt(0);
			                } else {
			                    seperator = ',';
			                }
			                break;
			        }
			    } else {
			        seperator = ',';
			    }
			    source.setSeperator(seperator);
			}

			CommonDatasource customImpl = null;
			// classname must name a CommonDatasource implementation with a no-argument
			// constructor. A lookup or instantiation failure ends in the catch block, which sends
			// "STOP".
			Class<?> implClass = Class.forName(classname);
			customImpl = (CommonDatasource) implClass.getDeclaredConstructor().newInstance();

			if (customImpl != null) {
				// The meta flag alone decides whether the instance is asked for metadata or for
				// data.
				if (details.isMetaFlag()) {
					customImpl.getMetaData(details, source, extra_info, buf, deptCode, traceid);
				} else {
					customImpl.getData(details, source, extra_info, buf, deptCode, traceid);
				}
			}

		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, DataCommonServices.class,
					e.getMessage(), traceid, deptCode, e);
			buf.accept("STOP");
		}

	}

	/**
	 * Builds the metadata list for the columns of metadataIN that were requested. The result also
	 * fills shared state in AivEtlObjects and the caller's indexIncluded list. index is the
	 * position among kept columns, and updatedIndex is that position plus the widths of earlier
	 * sources. indexIncluded receives each kept column's position in metadataIN.
	 */
	public List<MetaData> getMetaData(Source source, DatasetDetails dsdetails, final Map<String, Object> extra_info,
			List<MetaData> metadataIN, List<String> colRequested, String name, List<String> coltoBeRemoved,
			List<String> reqCols, String executedFrom, List<Integer> indexIncluded) {

		List<Integer> tobeRemoved = new ArrayList<Integer>();

		// frontSize is the sum of getColLength() over the sources with a lower source index, or 0
		// when this source's index is -1. Example: earlier sources of 3 and 2 columns give
		// frontSize 5, so this source's first kept column gets updated index 5.
		int frontSize = source.getSourceIndex() != -1 ? dsdetails.getSources()
				.stream().filter(z -> (z.getSourceIndex() < source.getSourceIndex())).mapToInt(z -> z.getColLength())
				.sum() : 0;

		Map<String, MetaData> metData = metadataIN != null
				? DataCommonUtility.getTransformedMetaData(metadataIN)
				: (null);

		List<MetaData> metadata = new ArrayList<MetaData>();
		MetaData metaObj = null;
		int u = 0, i = 0;
		for (MetaData obj : metadataIN != null ? metadataIN : new ArrayList<MetaData>()) {
			String aliasKey;

			// Pipeline runs match columns by key and other runs by alias. The looked-up entry's
			// key or alias replaces the column's own value only when it is not blank.
			if ("pipeline".equalsIgnoreCase(executedFrom)) {
				if (metData == null || metData.get(obj.getKey()) == null
						|| StringUtils.isBlank(metData.get(obj.getKey()).getKey())) {
					aliasKey = obj.getKey();
				} else {
					aliasKey = metData.get(obj.getKey()).getKey();
				}
			} else {
				if (metData == null || metData.get(obj.getAlias()) == null
						|| StringUtils.isBlank(metData.get(obj.getAlias()).getAlias())) {
					aliasKey = obj.getAlias();
				} else {
					aliasKey = metData.get(obj.getAlias()).getAlias();
				}
			}

			// An empty colRequested keeps every column.
			if (colRequested.size() == 0 || (colRequested.size() > 0 && colRequested.contains(aliasKey))) {

				metaObj = new MetaData();
				metaObj.setKey("pipeline".equalsIgnoreCase(executedFrom) ? obj.getKey() : obj.getKey());
				metaObj.setAlias(aliasKey);
				indexIncluded.add(i);
				metaObj.setIndex(u);
				metaObj.setType(obj.getType());
				metaObj.setTableName(name);
				metaObj.setUpdatedIndex(frontSize == 0 ? u : frontSize + u);
				metaObj.setCtype(metData == null || metData.get(obj.getKey()).getCtype() == null ? ""
						: metData.get(obj.getKey()).getCtype());
				metaObj.setDtype(metData == null || metData.get(obj.getKey()).getDtype() == null ? ""
						: metData.get(obj.getKey()).getDtype());

				// Membership in coltoBeRemoved is tested against obj.toString(). Matching columns
				// are marked isremove, and their updated index is queued for the shared removal
				// list.
				if (coltoBeRemoved.size() > 0 && coltoBeRemoved.contains(obj.toString())) {
					metaObj.setIsremove(true);
					tobeRemoved.add(metaObj.getUpdatedIndex());
				}
				// finalMeta gets an entry only for columns in reqCols, or for every kept column
				// when reqCols is null or empty. The per-run map is created on first use.
				if (reqCols == null || reqCols.size() == 0 || (reqCols.size() > 0 && reqCols.contains((aliasKey)))) {
					if (!AivEtlObjects.finalMeta.containsKey(extra_info.get("finalMeta").toString())) {
						AivEtlObjects.finalMeta.put(extra_info.get("finalMeta").toString(), new HashMap<>());
					}

					// For an alias containing "_AIV_AGG_", if the part after the marker is a key
					// in metData, the metadata of that base column is stored instead of the new
					// object.
					String[] s = aliasKey.split("_AIV_AGG_");
					if (s.length > 1 && metData.containsKey(s[1])) {
						AivEtlObjects.finalMeta.get(extra_info.get("finalMeta").toString())
								.put(frontSize == 0 ? u : frontSize + u, metData.get(s[1]));
					} else {
						AivEtlObjects.finalMeta.get(extra_info.get("finalMeta").toString())
								.put(frontSize == 0 ? u : frontSize + u, metaObj);
					}
				}
				u++;
				metadata.add(metaObj);
			}
			i++;
		}

		// The removal list lives under the "finalMeta" value plus "_removal". It is created once
		// and then appended to, so indexes from several sources accumulate there.
		if (!AivEtlObjects.finalRemoval.containsKey(extra_info.get("finalMeta").toString() + "_removal")) {
			AivEtlObjects.finalRemoval.put(
					extra_info.get("finalMeta").toString() + "_removal",
					new ArrayList<>());

		}
		AivEtlObjects.finalRemoval
				.get(extra_info.get("finalMeta").toString() + "_removal")
				.addAll(tobeRemoved);

		return metadata;

	}
	
	
	/**
	 * Builds a plain select with qualified, quoted columns. Example: columns id/ID, type "mysql",
	 * table t gives "Select t.`id` as `ID` from t". PostgreSQL uses double quotes and other types
	 * use none. Any exception is logged and null returned.
	 */
	public String createQuery(List<MetaData> columns, String type, String tableName) {

		try {

			StringBuilder sb = new StringBuilder("Select ");
			String columnIdentifier = type.equalsIgnoreCase("mysql") ? "`"
					: (type.equalsIgnoreCase("postgresql") ? "\"" : "");
			for (MetaData col : columns) {
				sb.append(tableName + "." + columnIdentifier + col.getKey() + columnIdentifier + " as " + columnIdentifier
						+ col.getAlias() + columnIdentifier).append(",");

			}
			
			// Dropping the last character removes the trailing comma.
			return sb.substring(0, sb.toString().length() - 1) + " from " + tableName;

		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, DataCommonServices.class,
					"Error while creating query: ", "TableAndViews", "Create Query", e);
			return null;
		}

	}
	
	/**
	 * For "tablesView" sources the query is built by createQuery from the table's column list. The
	 * query may then be rewritten, as in getFetchAllData but without the dremio case. JDBCUtils
	 * then fetches the rows and delivers them to the consumer.
	 */
	public void getFetchData(DatasetDetails details, Source source, Map<String, Object> extra_info,
			Consumer<Object> consumer, String deptCode, String traceid) {

		Connection con = null;
		try {

			String query = source.getQuery();
			String uName = source.getuName();

			int recordLimit = details.getRecordLimit();
			String sourceName = source.getName();
			List<String> colstoBeRemoved = new ArrayList<>();
			List<String> colRequested = new ArrayList<>();

			getRequiredColumns(details, source, sourceName, colRequested, colstoBeRemoved, deptCode, traceid);
			if (source.getSourceType().equalsIgnoreCase("tablesView")) {
				List<MetaData> columns = new ObjectMapper().convertValue(details.getTables().get(source.getName()),
						new TypeReference<List<MetaData>>() {
						});
				query = createQuery(columns, source.getDataSource().getDatabaseType(), source.getName());
			}
			
			List<String> dynamicCols = new ArrayList<String>();
			if (((details.getFetchType() != null && !details.getFetchType().toString().equalsIgnoreCase("pipeline")
					&& !details.getFetchType().toString().equalsIgnoreCase("pds"))) || (details.getFetchType() == null && details.isLazyLoad())) {

				String sql = QueryUtils.createQuery(details, source, source.getDataSourceType (), colRequested, colstoBeRemoved,
						query, details.getMetaData(), dynamicCols, deptCode, details.isMetaFlag(), uName, traceid);
				if (dynamicCols.size() > 0) {
					colRequested.addAll(dynamicCols);
				}
				source.setDynamicCols(dynamicCols);
				source.setNewquery(sql);
				query = sql;
			}
			 else {
				 source.setNewquery(query);
			 }

			Map<String, Object> paramValues = new HashMap<String, Object>();
			// The null-safe equals lets a source without a type skip parameter collection. Here
			// the values go to JDBCUtils and are not stored on the details.
			if ("ParameterDataset".equals(source.getType())) {
				paramValues.putAll(getParameterFromSource(details, source, paramValues, query, deptCode, traceid));
			}

			JDBCUtils ju = new JDBCUtils(details, colRequested, sourceName, details.getMetaData(), details.isMetaFlag(),
					paramValues, source, colstoBeRemoved, traceid, extra_info, consumer);

			// Stored procedure sources use spfillBuffer and all others use fillBuffer.
			if (source.isStoredProc()) {
				ju.spfillBuffer(consumer, details.getExecutedFrom(), recordLimit, deptCode, deptCode);

			} else {
				ju.fillBuffer(consumer, details.getExecutedFrom(), recordLimit, deptCode, deptCode);
			}

		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, DataCommonServices.class,
					e.getMessage(), traceid, deptCode, e);
			consumer.accept("STOP");
		}
	}

	// getRequired Columns based on the queryData columns
	public List<String> getRequiredColumns(final DatasetDetails details, final Source source, String sourceName,
			final List<String> colRequested, final List<String> colstoBeRemoved, String deptCode, String traceid) {

		// Fills the caller's lists in place and returns colRequested itself, or null after logging
		// an exception. It starts from the source's required columns.
		try {

			if (source.getRequiredCols() != null) {
				colRequested.addAll(source.getRequiredCols());

			}
			// Join keys that were not requested are fetched so the join can run and are listed in
			// colstoBeRemoved to be dropped later. This happens only when the query columns are
			// also present.
			if (details.getJoins() != null && source.getJoinsKey() != null && details.getQueryColumn() != null
					&& details.getQueryColumn().size() > 0) {

				source.getJoinsKey().stream().forEach(h -> {
					if (!colRequested.contains(h)) {
						colRequested.add(h);
						colstoBeRemoved.add(h);
					}
				});
			}

			if (details.getJoins() != null && details.getJoins().size() > 0) {
				List<MetaData> originalMetadata = details.getMetaData();
				Map<String, MetaData> metData = originalMetadata != null
						? DataCommonUtility.getTransformedMetaData(originalMetadata)
						: (null);

					// DuckDBQueryUtil groups the columns that the joins and aggregation need by
					// table.
					Map<String, Set<String>> columnsByTable = new DuckDBQueryUtil ().getRequiredColumnsByTable(details.getJoins(),
							details.getAggregation(), details.getMetaData());
	

				// Precondition: the grouping must have an entry for this source, and details
				// metadata must contain each added column. Otherwise the exception is logged and
				// null is returned. Columns added here are marked isremove on their metadata.
				columnsByTable.get(source.getName()).stream().forEach(h -> {
					if (!colRequested.contains(h)) {
						colRequested.add(h);
						MetaData m = metData.get(h);
						m.setIsremove(true);
					}

				});
			}

			return colRequested;
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, DataCommonServices.class,
					e.getMessage(), traceid, deptCode, e);
			return null;
		}

	}

	/**
	 * Starts from the values already on the details and converts each IN parameter's value to its
	 * declared type. Placeholders in the query that have no value are then given null. Fills and
	 * returns the passed map, or null after logging an exception.
	 */
	public Map<String, Object> getParameterFromSource(final DatasetDetails details, final Source source,
			final Map<String, Object> paramValues, String query, String deptCode, String traceid) {

			try {
			List<Parameters> parameters = new ArrayList<>(source.getParameters());

			if (details.getParamValues() != null) {
				paramValues.putAll(new HashMap<>(details.getParamValues()));

			}
			for (Parameters entry : parameters) {
				if ((entry.getParaType() != null && entry.getParaType().equalsIgnoreCase("IN"))
						|| (entry.getType() != null && entry.getType().equalsIgnoreCase("IN"))) {

					// The type name is the text after the first dot, e.g. "Types.INTEGER" gives
					// "INTEGER". A declared type without a dot makes arr[1] throw, and the
					// exception is logged and null returned.
					String[] arr = entry.getParaDataType() != null ? (entry.getParaDataType().split("\\."))
							: (entry.getDataType() != null ? (entry.getDataType().split("\\.")) : null);
					if (arr != null) {
						String name = entry.getName();

						paramValues.put(name,
								DataCommonUtility.getConvertedValueType(paramValues.get(entry.getName()), arr[1]));
					}
				}

			}

			// Example: for "where id = {{id}} and d = {{d}}" with only id supplied, "d" is added
			// with a null value.
			if (query != null) {
				Pattern p = Pattern.compile("\\{\\{(.*?)}}");
				Matcher m = p.matcher(query);
				while (m.find()) {

					if (!paramValues.containsKey(m.group(1))) {
						paramValues.put(m.group(1), null);
					}
				}
			}

			return paramValues;

		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, DataCommonServices.class,
					e.getMessage(), traceid, deptCode, e);
			return null;
		}

	}

	/**
	 * Maps names such as "OracleTypes.NUMBER" or "Types.VARCHAR" to java.sql.Types codes by exact,
	 * case-sensitive match. Unknown names give Types.OTHER, and "OracleTypes.CURSOR" is the one
	 * vendor-specific code. The map is rebuilt on every call.
	 */
	public static int getTypeConstant(String dataType) {
		Map<String, Integer> typeMap = new HashMap<>();

		// Oracle types
		typeMap.put("OracleTypes.BIGINT", Types.BIGINT);
		typeMap.put("OracleTypes.BOOLEAN", Types.BOOLEAN);
		typeMap.put("OracleTypes.CHAR", Types.CHAR);
		typeMap.put("OracleTypes.CURSOR", OracleTypes.CURSOR);
		typeMap.put("OracleTypes.DATE", Types.DATE);
		typeMap.put("OracleTypes.DECIMAL", Types.DECIMAL);
		typeMap.put("OracleTypes.DOUBLE", Types.DOUBLE);
		typeMap.put("OracleTypes.FLOAT", Types.FLOAT);
		typeMap.put("OracleTypes.INTEGER", Types.INTEGER);
		typeMap.put("OracleTypes.LONGVARCHAR", Types.LONGVARCHAR);
		typeMap.put("OracleTypes.NUMBER", Types.NUMERIC);
		typeMap.put("OracleTypes.NUMERIC", Types.NUMERIC);
		typeMap.put("OracleTypes.NVARCHAR", Types.NVARCHAR);
		typeMap.put("OracleTypes.TIME", Types.TIME);
		typeMap.put("OracleTypes.TIMESTAMP", Types.TIMESTAMP);
		typeMap.put("OracleTypes.TINYINT", Types.TINYINT);
		typeMap.put("OracleTypes.VARCHAR", Types.VARCHAR);

		// java.sql.Types names
		typeMap.put("Types.BIGINT", Types.BIGINT);
		typeMap.put("Types.BOOLEAN", Types.BOOLEAN);
		typeMap.put("Types.CHAR", Types.CHAR);
		typeMap.put("Types.DATE", Types.DATE);
		typeMap.put("Types.DECIMAL", Types.DECIMAL);
		typeMap.put("Types.DOUBLE", Types.DOUBLE);
		typeMap.put("Types.FLOAT", Types.FLOAT);
		typeMap.put("Types.INTEGER", Types.INTEGER);
		typeMap.put("Types.NUMERIC", Types.NUMERIC);
		typeMap.put("Types.NVARCHAR", Types.NVARCHAR);
		typeMap.put("Types.TIME", Types.TIME);
		typeMap.put("Types.TIMESTAMP", Types.TIMESTAMP);
		typeMap.put("Types.TINYINT", Types.TINYINT);
		typeMap.put("Types.VARCHAR", Types.VARCHAR);

		// Return the corresponding Types constant
		if (typeMap.get(dataType) != null) {
			return typeMap.get(dataType);
		} else {
			// If the dataType is not found, return Types.OTHER
			return Types.OTHER;
		}
	}


}
