/*
 * Runs a user SQL query over one or more Parquet files and pushes the results, one item at a time,
 * into a caller-supplied consumer. Light-engine sources are handed to a DuckDB service. All others
 * are registered as temp views in the shared Spark session, have their {{name}} placeholders
 * turned into named parameters or inlined list text, and run through spark.sql. Rows become maps
 * or positional lists through advanceScriptResultSet or mapResultSet, or the result schema becomes
 * MetaData through mapResultSetMetaData. On the Spark path, output ends with the string "STOP",
 * and a failure first sends a map holding an "error" entry.
 */
package com.melterex.data.utility;

import com.melterex.data.jobservices.DuckDBFileQueryService;
import com.aivhub.data.dao.DataCommonUtility;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.GlobalVar;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class ParquetUtils implements Serializable {

    /**
     * Request-level details; supplies parameter values, executedFrom, the metadata flag for the
     * light engine, and the sibling sources used to offset column indexes.
     */
    private DatasetDetails dsdetails;
    /**
     * Column names to keep; an empty list keeps every column, and matching is done against alias
     * keys (and raw field names for advance scripts).
     */
    private List<String> colRequested;
    private String sourceName;
    /**
     * Caller-supplied column metadata, turned into a per-field lookup so result columns can be
     * renamed and reformatted; may be null.
     */
    private List<MetaData> metadataIN;
    /**
     * Chooses on the Spark path between sending row data and sending column metadata.
     */
    private boolean metaFlag;
    private String hdsName;
    private String uName;
    /**
     * Query text with {{name}} placeholders, taken from the source at construction.
     */
    private String query;
    private List<Map<String, Object>> metaData;
    final DatasetDetails.Source source;
    /**
     * Selects the row conversion that yields name-keyed maps instead of positional lists.
     */
    boolean isAdvanceScript;
    String traceid;

    /**
     * Copies the query text and advance-script flag out of the source once, so fillBuffer works
     * from these captured values.
     */
    public ParquetUtils(DatasetDetails.Source source, List<String> colRequested, String sourceName, List<MetaData> metadataIN, boolean metaFlag, final DatasetDetails details, final String traceid) {
        this.dsdetails = details;
        this.colRequested = colRequested;
        this.sourceName = sourceName;
        this.metadataIN = metadataIN;
        this.metaFlag = metaFlag;
        this.uName = source.getuName() != null ? source.getuName() : null;
        this.query = source.getNewquery();
        this.source = source;
        this.isAdvanceScript = source.getisAdvanceScript();
    }

    /**
     * Each item goes to buf in order: row maps or lists, or one metadata list, or an error map,
     * then "STOP" on the Spark path; recordLimit -1 means no limit.
     */
    public void fillBuffer(final Consumer<Object> buf, final String executedFrom, int recordLimit, String deptCode, final String traceid) {
        try {
            // The light-engine branch reads its metadata flag from dsdetails rather than the
            // constructor's metaFlag, and returns without touching Spark.
            if(source.isIsLightEngine()){
                if(dsdetails.isMetaFlag())
                    new DuckDBFileQueryService().getMetaData(dsdetails, source, source.getFilePath(), buf,deptCode,traceid);
                else
                    new DuckDBFileQueryService().getData(dsdetails, source, source.getFilePath(), buf, deptCode, traceid);
            }else {
                Map<String, Object> paramValues = new HashMap<>();
                // Only parameter datasets start with caller values; other types start empty and
                // only gain null entries for placeholders found in the query.
                if ("ParameterDataset".equals(source.getType()))
                    paramValues = dsdetails.getParamValues();
                String allfiles = source.getExistingFileName();
                // A comma-separated existing name means several files; for example
                // "a.parquet,b.parquet" yields two entries and switches to the list of file paths.
                String[] filesview = allfiles.split(",");
                List<String> parquetPath = filesview.length > 1 ? source.getFilePaths() : Collections.singletonList(source.getFilePath());

                // One local-mode session using all cores is created on first use and reused
                // afterwards, so views registered here live beyond this call unless dropped.
                if (GlobalVar.spark == null)
                    GlobalVar.spark = SparkSession.builder().appName("AIV").master("local[*]").getOrCreate();

                if (filesview.length > 1) {
                    for (String p : parquetPath) {
                        Path path = Paths.get(p);
                        String fileName = path.getFileName().toString();
                        // Only the text before the first dot is kept, so "sales.2024.parquet" is
                        // registered as "sales".
                        String tableName = fileName.split("\\.")[0]; // Extracts "SAMPLE" from "SAMPLE.parquet"

                        Dataset<Row> parquetFileDFp = GlobalVar.spark.read().parquet(p);
                        // Backticks let file names with spaces or dashes act as one SQL
                        // identifier. The catalog keeps the name without them, and that plain
                        // name is used later when the views are dropped.
                        parquetFileDFp.createOrReplaceTempView("`" + tableName + "`");

                    }
                } else {
                    Dataset<Row> parquetFileDF = GlobalVar.spark.read().parquet(parquetPath.get(0));
                    // The single-file view is named from the existing file name as given, and it
                    // is dropped later under that same plain name.
                    parquetFileDF.createOrReplaceTempView("`" + source.getExistingFileName() + "`");
                }

                // The lazy group stops at the first closing braces, so "{{a}} and {{b}}" yields
                // the keys "a" and "b" separately.
                Pattern p = Pattern.compile("\\{\\{(.*?)}}");
                Matcher m = p.matcher(query);
                while (m.find()) {
                    // Unknown placeholders get a null value so that every one of them is still
                    // rewritten and bound below.
                    if (!paramValues.containsKey(m.group(1)))
                        paramValues.put(m.group(1), null);
                }

                // The trimmed query is rewritten in place once per parameter; each pass also
                // strips every semicolon from the text.
                StringBuilder head = new StringBuilder(query.trim());
                Map<String, Object> finalparams = new HashMap<>();
                List<DatasetDetails.Parameters> parameters = source.getParameters();
                for (Map.Entry<String, Object> entry : paramValues.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // Takes the type of the first parameter whose name matches the key, preferring
                    // paraDataType over dataType; empty when no parameter matches, so the value is
                    // taken as a string.
                    String paraDataType = parameters.stream()
                            .filter(param -> key.equals(param.getName())) // Find the corresponding parameter for the key
                            .map(param -> param.getParaDataType() != null ? param.getParaDataType() : param.getDataType()) // Determine data type
                            .findFirst()
                            .orElse("");


                    // List values are split by size: several values are expanded into text, a
                    // single value is unwrapped to one typed value, and an empty list adds nothing
                    // to finalparams.
                    if (value instanceof List<?>) {
                        List<?> valueList = (List<?>) value;

                        if (valueList.size() > 1) {
                            Object valueStr;
                            // Integer lists are inlined as literals after parsing, so ["7","08"]
                            // becomes "7, 8", and a non-numeric entry throws into the outer catch.
                            if (paraDataType.equalsIgnoreCase("Types.INTEGER")) {
                                valueStr = valueList.stream()
                                        .map(v -> Integer.parseInt(v.toString()))
                                        .map(String::valueOf) // Ensure all values are integers
                                        .collect(Collectors.joining(", "));
                            } else if (paraDataType.equalsIgnoreCase("Types.STRING")) {
                                // String lists are not inlined; each element becomes its own named
                                // parameter and only the marker list is written into the query.
                                valueStr = bindListValues(key, valueList, finalparams);
                            } else if (paraDataType.equalsIgnoreCase("Types.DECIMAL")) {
                                // Decimal values are normalised through double, so "2" is inlined
                                // as "2.0".
                                valueStr = valueList.stream()
                                        .map(v -> Double.parseDouble(v.toString()))
                                        .map(String::valueOf) // Ensure all values are decimals
                                        .collect(Collectors.joining(", "));
                            } else if (paraDataType.equalsIgnoreCase("Types.BOOLEAN")) {
                                // Anything other than "true", ignoring case, parses to false, so
                                // "yes" is inlined as false.
                                valueStr = valueList.stream()
                                        .map(v -> Boolean.parseBoolean(v.toString()))
                                        .map(String::valueOf) // Ensure all values are booleans
                                        .collect(Collectors.joining(", "));
                            } else {
                                // Default to string if no type is specified
                                valueStr = bindListValues(key, valueList, finalparams);
                            }
                            // The list entry stores the expanded text, for example ":region_0,
                            // :region_1" for a string list named region.
                            finalparams.put(entry.getKey(), valueStr);
                            // The placeholder is replaced with the expanded text itself, and
                            // quoteReplacement keeps any $ or backslash in it from being read as a
                            // group reference; the later rewrite to ":key" then finds nothing left
                            // for this key.
                            head.replace(0, head.length(), head.toString().trim()
                                    .replaceAll(";", "")
                                    .replaceAll("\\{\\{" + entry.getKey() + "}}", Matcher.quoteReplacement(finalparams.get(entry.getKey()).toString())));

                        } else if (valueList.size() == 1) {
                            Object valueStr;
                            if (paraDataType.equalsIgnoreCase("Types.INTEGER")) {
                                // A single value is bound as a typed object rather than text, so
                                // "42" with Types.INTEGER is bound as the number 42.
                                valueStr = Integer.parseInt(valueList.get(0).toString());
                            } else if (paraDataType.equalsIgnoreCase("Types.STRING")) {
                                valueStr = (valueList.get(0).toString());
                            } else if (paraDataType.equalsIgnoreCase("Types.DECIMAL")) {
                                valueStr = Double.parseDouble(valueList.get(0).toString());
                            } else if (paraDataType.equalsIgnoreCase("Types.BOOLEAN")) {
                                valueStr = Boolean.parseBoolean(valueList.get(0).toString());
                            } else {
                                // Default to string if no type is specified
                                valueStr = valueList.get(0).toString();
                            }
                            finalparams.put(entry.getKey(), valueStr);
                        }

                    } else {
                        // Non-list values, including the nulls added for unknown placeholders, are
                        // bound unchanged.
                        finalparams.put(entry.getKey(), entry.getValue());
                    }

                    // Turns {{key}} into the named marker :key, which spark.sql binds from the map
                    // passed to it.
                    head.replace(0, head.length(), head.toString().trim()
                            .replaceAll(";", "")
                            .replaceAll("\\{\\{" + entry.getKey() + "}}", ":" + entry.getKey()));

                }

                Dataset<Row> resultDF = null;
                // finalparams is empty only when no entry added anything, for example when there
                // are no placeholders or every list was empty.
                if (finalparams.size() == 0)
                    resultDF = GlobalVar.spark.sql(head.toString(), paramValues);
                else
                    resultDF = GlobalVar.spark.sql(head.toString(), finalparams);

                Map<String, MetaData> receivedMeta = null;
                List<Map<String, Object>> advanceMetData = null;
                // A failure while transforming metadata is only logged, and the query still runs.
                try {
                    if (metadataIN != null) {
                        receivedMeta = DataCommonUtility.getTransformedMetaData(metadataIN);
                    }
                } catch (Exception e) {
                    AuditLoggerUtil.log(6, 2, ParquetUtils.class,
                            e.getMessage(), traceid, deptCode, e);
                }
                int[] count = {0};
                if (isAdvanceScript) {
                    for (Row row : resultDF.collectAsList()) {
                        // A positive limit emits that many rows and sends "STOP" on the next one:
                        // with limit 2 and three rows, rows one and two go out and the third ends
                        // the stream; zero or any other negative stops at the first row.
                        if (recordLimit == -1 || recordLimit > 0 && recordLimit > count[0]) {
                            if (!metaFlag) {
                                // Without the metadata flag, rows go out as name-keyed maps; with
                                // it they go out as positional lists, and both use the request's
                                // executedFrom.
                                buf.accept(advanceScriptResultSet(row, metadataIN, colRequested, dsdetails.getExecutedFrom(), sourceName));
                            } else {
                                buf.accept(mapResultSet(row, metadataIN, colRequested, dsdetails.getExecutedFrom(), sourceName, deptCode, traceid));
                            }
                            count[0]++;
                        } else {
                            buf.accept("STOP");
                            return;
                        }
                    }
                    buf.accept("STOP");
                } else {
                    if (!metaFlag) {
                        for (Row row : resultDF.collectAsList()) {
                            if (recordLimit == -1 || recordLimit > 0 && recordLimit > count[0]) {
                                // Here the source type is passed as executedFrom, so metadata keys
                                // are used as names only when that type is "pipeline"; otherwise
                                // aliases are.
                                buf.accept(mapResultSet(row, metadataIN, colRequested, source.getType(), sourceName, deptCode, traceid));
                                count[0]++;
                            } else {
                                // Stopping early drops the view named after the existing file name
                                // before signalling the end.
                                GlobalVar.spark.catalog().dropTempView(source.getExistingFileName());
                                buf.accept("STOP");
                                return;
                            }
                        }
                    } else {
                        // A non-empty column request always rebuilds metadata from the result
                        // schema. Otherwise the supplied metadata is reused, unless it is missing
                        // or empty, executedFrom is null, or the call came from a pipeline.
                        List<MetaData> receivedMetas = (colRequested != null && colRequested.size() != 0) ? mapResultSetMetaData(resultDF, metadataIN, colRequested, sourceName) :
                                (metadataIN == null || metadataIN.size() <= 0 || executedFrom == null || executedFrom.equalsIgnoreCase("pipeline")) ?
                                        mapResultSetMetaData(resultDF, metadataIN, colRequested, sourceName) : metadataIN;
                        // In metadata mode a single list describing the columns is sent, and no
                        // row data is sent.
                        buf.accept(receivedMetas);

                    }
                    // Views are dropped under the plain names the catalog keeps for them, so the
                    // shared session does not keep stale tables.
                    if (filesview.length > 1) {
                        for (String pp : parquetPath) {
                            Path path = Paths.get(pp);
                            String fileName = path.getFileName().toString();

                            // The same first-dot split used at registration gives back each view
                            // name.
                            GlobalVar.spark.catalog().dropTempView(fileName.split("\\.")[0]);
                        }
                    } else {
                        GlobalVar.spark.catalog().dropTempView(source.getExistingFileName());
                    }
                    buf.accept("STOP");
                }
            }

        } catch (Exception e) {
            // Any failure, including parse errors from parameter values, is logged and then
            // reported to the consumer.
            AuditLoggerUtil.log(6, 2, ParquetUtils.class,
                    "Dataset calling went wrong", traceid, deptCode, e);
            Map<String, Object> err = new HashMap<>();
            // A null exception message is replaced by a fixed hint so the error entry always has
            // text.
            err.put("error", e.getMessage() != null ? e.getMessage().toString() : "Please check logs.");
            buf.accept(err);
            buf.accept("STOP");
        }
    }

    /**
     * Binds each element as its own named parameter and returns the markers to inline; for key
     * "region" and ["EU","US"] it adds region_0=EU and region_1=US and returns ":region_0,
     * :region_1".
     */
    private static String bindListValues(String key, List<?> values, Map<String, Object> params) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            String name = key + "_" + i;
            // Elements are stored as their string form, so numbers in this path are bound as text.
            params.put(name, values.get(i).toString());
            names.add(":" + name);
        }
        return String.join(", ", names);
    }

    /**
     * Builds one ordered map per row, so the keys follow the schema's column order.
     */
    private Map<String, Object> advanceScriptResultSet(Row rs, List<MetaData> metadataIN, List<String> colRequested, String executedFrom, String name) throws SQLException {
        Map<String, MetaData> metData;
        if(metadataIN != null) {
            metData = DataCommonUtility.getTransformedMetaData(metadataIN);
        }else {
            metData = null;
        }
        ObjectMapper mapper = new ObjectMapper();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StructType meta = rs.schema();
        int columnCount = meta.fields().length;
        String aliasKey = null;
        String key = null;
        Object o = null;
        Map<String, Object> map = new LinkedHashMap<>();
        int i = 0;
        for (StructField field : meta.fields()) {
            key = field.name();
            // The metadata key replaces the field name when one exists for that field; otherwise
            // the raw name is used.
            aliasKey = (metData != null && metData.get(field.name()) != null && metData.get(field.name()).getKey() != null) ? metData.get(field.name()).getKey() : field.name();
            // A column is kept when either its alias or its raw field name was requested, or when
            // nothing was requested.
            if (colRequested.size() == 0 || (colRequested.size() > 0 && (colRequested.contains(aliasKey) || colRequested.contains(key)))) {
                // The position counter advances for every field, kept or not, so rs.get(i) always
                // reads the column matching the current field.
                o = rs.get(i);
                // Values that are java.util.Date, which includes the java.sql date and timestamp
                // types Spark returns, are sent as "yyyy-MM-dd HH:mm:ss" text.
                map.put(aliasKey, o instanceof java.util.Date ? formatter.format(o) : o);
            }
            i++;
        }

        return map;
    }

    /**
     * Returns only values, in schema order and only for kept columns, so the consumer relies on
     * position rather than names.
     */
    private List<Object> mapResultSet(Row rs, List<MetaData> metadataIN, List<String> colRequested, String executedFrom, String name, String deptCode, String traceid) throws SQLException {
        Map<String, MetaData> metData;
        if(metadataIN != null) {
            metData = DataCommonUtility.getTransformedMetaData(metadataIN);
        }else {
            metData = null;
        }
        ObjectMapper mapper = new ObjectMapper();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StructType meta = rs.schema();
        int columnCount = meta.length();
        Map<String, Object> map = new HashMap<>();
        String aliasKey = null;
        Object o = null;
        List<Object> array = new ArrayList<>();
        int i = 0;
        for (StructField field : meta.fields()) {
            if ("pipeline".equalsIgnoreCase(executedFrom)) {
                // Pipeline calls name columns by the metadata key; other calls use the metadata
                // alias, and only that name is matched against colRequested.
                aliasKey = (metData != null && metData.get(field.name()) != null && metData.get(field.name()).getKey() != null) ? metData.get(field.name()).getKey() : field.name();
                if (colRequested.size() == 0 || (colRequested.size() > 0 && colRequested.contains(aliasKey))) {
                    o = rs.get(i);
                    // A date, timestamp or datetime column with a non-blank ctype is first turned
                    // into text, with dates formatted as "yyyy-MM-dd HH:mm:ss", and then converted
                    // using that ctype.
                    if (metData != null && metData.containsKey(field.name()) && (metData.get(field.name()).getType().equalsIgnoreCase("date") ||
                                    metData.get(field.name()).getType().equalsIgnoreCase("timestamp") || metData.get(field.name()).getType().equalsIgnoreCase("datetime")) &&
                            metData.get(field.name()).getCtype() != null && StringUtils.isNotBlank(metData.get(field.name()).getCtype())) {
                        if (o != null) {
                            array.add(DataCommonUtility.changeDateFormat(((o instanceof java.util.Date ? formatter.format(o) : o).toString()), metData.get(field.name()).getCtype(), deptCode, traceid));
                        }
                        else
                            array.add(null);
                    } else if (metData != null && metData.containsKey(field.name()) && metData.get(field.name()).getType().equalsIgnoreCase("string") &&
                            metData.get(field.name()).getCtype() != null && StringUtils.isNotBlank(metData.get(field.name()).getCtype())) {
                        if (o != null) {
                            array.add(DataCommonUtility.changeStringFormat(((o instanceof java.util.Date ? formatter.format(o) : o).toString()), metData.get(field.name()).getCtype(),deptCode,traceid));
                        }
                        else
                            array.add(null);
                    } else {
                        array.add(o instanceof java.util.Date ? formatter.format(o) : (o != null && (o instanceof String) ? o.toString() : o));
                    }
                }
            } else {
                aliasKey = (metData != null && metData.get(field.name()) != null && metData.get(field.name()).getAlias() != null) ? metData.get(field.name()).getAlias() : field.name();
                if (colRequested.size() == 0 || (colRequested.size() > 0 && colRequested.contains(aliasKey))) {
                    o = rs.get(i);
                    if (metData != null && metData.containsKey(field.name()) && (metData.get(field.name()).getType().equalsIgnoreCase("date") ||
                            metData.get(field.name()).getType().equalsIgnoreCase("timestamp") || metData.get(field.name()).getType().equalsIgnoreCase("datetime")) &&
                            metData.get(field.name()).getCtype() != null && StringUtils.isNotBlank(metData.get(field.name()).getCtype())) {
                        if (o != null) {
                            array.add(DataCommonUtility.changeDateFormat(((o instanceof java.util.Date ? formatter.format(o) : o).toString()), metData.get(field.name()).getCtype(),deptCode,traceid));
                        }
                        else
                            array.add(null);
                    } else if (metData != null && metData.containsKey(field.name()) && metData.get(field.name()).getType().equalsIgnoreCase("string") &&
                            metData.get(field.name()).getCtype() != null && StringUtils.isNotBlank(metData.get(field.name()).getCtype())) {
                        if (o != null) {
                            array.add(DataCommonUtility.changeStringFormat(((o instanceof java.util.Date ? formatter.format(o) : o).toString()), metData.get(field.name()).getCtype(),deptCode,traceid));
                        }
                        else
                            array.add(null);
                    } else {
                        // Columns with no formatting rule pass through, with dates formatted as
                        // text.
                        array.add(o instanceof java.util.Date ? formatter.format(o) : o);
                    }
                }
            }
            i++;
        }
        return array;
    }

    /**
     * Builds fresh metadata from the result schema, one entry per kept column, with key and alias
     * both set to the field name.
     */
    private List<MetaData> mapResultSetMetaData(Dataset<Row> rs, List<MetaData> metadataIN, List<String> colRequested, String name) throws SQLException {
        List<MetaData> metDataPipeline = new ArrayList<>();
        // Offsets this source's columns past those of earlier sources: if sources at index 0 and 1
        // have 3 and 2 columns and this one is index 2, frontSize is 5; index -1 gives 0.
        int frontSize = source.getSourceIndex() != -1 ? dsdetails.getSources().stream().
                filter(z -> z.getSourceIndex() < source.getSourceIndex()).mapToInt(z -> z.getColLength()).sum() : 0;
        Map<String, MetaData> metData;
        if(metadataIN != null) {
            metData = DataCommonUtility.getTransformedMetaData(metadataIN);
        }else {
            metData = null;
        }
        ObjectMapper mapper = new ObjectMapper();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String aliasKey = null;
        Object o = null;
        List<MetaData> metaData = new ArrayList<>();
        int k = 0 ;
        StructType schema = rs.schema();
        for(StructField field:schema.fields()) {
                aliasKey = field.name();
            // The type is Spark's type name, such as "string", "integer" or "timestamp".
            String type = field.dataType().typeName();
            if ((colRequested == null || (colRequested.size() == 0) || (colRequested.size() > 0 && colRequested.contains(aliasKey)))) {
                MetaData columnMeta = new MetaData();
                    columnMeta.setKey(aliasKey);
                    columnMeta.setAlias(aliasKey);
                    columnMeta.setTableName(name);
                    // k counts only kept columns, so Index stays contiguous even when columns are
                    // filtered out.
                    columnMeta.setIndex(k);
                    // The updated index places the column in the combined list; with frontSize 5,
                    // the first kept column gets 5.
                    columnMeta.setUpdatedIndex(frontSize == 0 ? k : (frontSize + k));
                    columnMeta.setType(type);
                    metaData.add(columnMeta);
                k++;
            }
        }
    return metaData;
    }
}
