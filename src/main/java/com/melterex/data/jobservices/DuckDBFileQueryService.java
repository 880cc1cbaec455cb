/*
 * Runs SQL over file data in an in-memory DuckDB database and streams the outcome to a Consumer.
 * getData and getMetaData open one connection per call and choose a path by source type. Parquet
 * sources have each file's base name in the query swapped for a read_parquet scan of its part
 * files; every other type has each ? swapped for a read_xlsx call on the given path. Both paths
 * build the query through prepareQuery, turn {{name}} placeholders into named parameters for
 * bindParams, then emit rows or column metadata. Consumers receive rows, a metadata list or an
 * error map keyed "error", then the string STOP.
 */
package com.melterex.data.jobservices;

import com.melterex.data.services.QueryUtils;
import com.aivhub.data.dao.DataCommonUtility;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.data.dao.NamedPreparedStatement;
import com.aivhub.logs.AuditLoggerUtil;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.duckdb.DuckDBConnection;

/**
 * Holds only constants; every call opens and closes its own DuckDB connection, so nothing carries
 * over between calls.
 */
public class DuckDBFileQueryService implements Serializable {

    /**
     * A DuckDB URL with no file path opens a fresh in-memory database, so no tables persist beyond
     * one connection and queries see only the files they read.
     */
    private static final String JDBC_URL = "jdbc:duckdb:";
    /**
     * Pattern for rendering java.util.Date values as text before metadata-driven reformatting; a
     * new SimpleDateFormat is built for each result set because that class keeps mutable state.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The source type is compared case-insensitively: "parquet" takes the parquet path, and every
     * other value, including an unknown one, takes the Excel path. The executors catch and report
     * their own errors, so only failures outside them reach the catch here, such as the connection
     * failing to open or a null source type.
     */
    public void getData(DatasetDetails details, DatasetDetails.Source source, String path,
                        Consumer<Object> consumer, String deptCode, String traceid) {
        // Try-with-resources closes the connection only after the executor returns, by which time
        // rows and STOP have already been handed to the consumer.
        try (DuckDBConnection conn = (DuckDBConnection) DriverManager.getConnection(JDBC_URL)) {
            if(source.getSourceType().equalsIgnoreCase("parquet")) {
                executeParquetQuery(details, source, path, consumer, deptCode, traceid, conn, details.getRecordLimit(), true);
            }else{
                executeQuery(details, source, path, consumer, deptCode, traceid, conn, details.getRecordLimit(), true);
            }
        } catch (Exception e) {
            logError(e, traceid, deptCode);
            Map<String, Object> err=new HashMap();
            // A null exception message is replaced by a generic hint, so the error map always
            // carries text.
            err.put("error",Objects.nonNull(e.getMessage())?e.getMessage():"Please check logs.");
            consumer.accept(err);
            consumer.accept("STOP");
        }
    }

    /**
     * Same dispatch as getData, but the executors are told to emit column metadata instead of
     * rows; the record limit is passed along but the metadata step reads no rows.
     */
    public void getMetaData(DatasetDetails details, DatasetDetails.Source source, String path,
                            Consumer<Object> consumer, String deptCode, String traceid) {
        try (DuckDBConnection conn = (DuckDBConnection) DriverManager.getConnection(JDBC_URL)) {
            if(source.getSourceType().equalsIgnoreCase("parquet")) {
                executeParquetQuery(details, source, path, consumer, deptCode, traceid, conn, details.getRecordLimit(),false);
            }else {
                executeQuery(details, source, path, consumer, deptCode, traceid, conn, details.getRecordLimit(),false);
            }
        } catch (Exception e) {
            logError(e, traceid, deptCode);
            Map<String, Object> err=new HashMap();
            err.put("error",Objects.nonNull(e.getMessage())?e.getMessage():"Please check logs.");
            consumer.accept(err);
            consumer.accept("STOP");
        }
    }

    /**
     * Builds the query and rewrites table names into parquet scans. Front-end runs then COPY the
     * result to an output file; other runs execute the query and pass the result set to the row or
     * metadata emitter. Every failure is caught here, logged, and sent as an error map with any
     * read_parquet argument text cut out, followed by STOP.
     */
    private void executeParquetQuery(DatasetDetails details, DatasetDetails.Source source, String path,
                              Consumer<Object> consumer, String deptCode, String traceid,
                              DuckDBConnection  conn, int recordLimit,boolean isDataFetch)  {

        List<String> colRequested = source.getRequiredCols();
        List<String> colstoBeRemoved = new ArrayList<>();
        Map<String, Object> paramValues = initializeParams(details, source, deptCode, traceid);
        List<String> dynamicCols = new ArrayList<>();
        // prepareQuery may append dynamic columns to colRequested, so it must run before the
        // emitters filter columns by that list.
        StringBuilder query= new StringBuilder(prepareQuery(details, source, colRequested, colstoBeRemoved, dynamicCols, deptCode, traceid));
        NamedPreparedStatement prepStmt =null;
        ResultSet rs = null;
        try {
            String allfiles = source.getExistingFileName();
            // The comma-separated existing file names only decide how many files there are: "a,b"
            // gives two entries and selects the full path list, while "a" or an empty string gives
            // one and selects the single file path.
            String[] filesview = allfiles.split(",");
            List<String> parquetPath = filesview.length > 1 ? source.getFilePaths() : Collections.singletonList(source.getFilePath());
            if (filesview.length > 1) {
                for (String p : parquetPath) {
                    Path paths = Paths.get(p);
                    String fileName = paths.getFileName().toString();
                    // Example: a path ending in sales.v2 gives file name sales.v2 and table name
                    // sales, so SELECT * FROM sales becomes SELECT * FROM
                    // read_parquet("<path>/part-*.parquet"); each path is treated as a folder of
                    // part files.
                    String tableName = fileName.split("\\.")[0];
                    // Each file's base name, the part before the first dot, is replaced where it
                    // stands as a whole word outside double quotes, so neither a longer identifier
                    // holding it nor a path inserted for an earlier file is rewritten.
                    query.replace(0, query.length(), query.toString().trim().replaceAll(tableRegex(tableName),
                            Matcher.quoteReplacement("read_parquet(\"" + quoteIdentifierText(p) + "/part-*.parquet\")")));
                }
            } else {
                Path paths = Paths.get(parquetPath.get(0));
                String fileName = paths.getFileName().toString();
                String tableName = fileName.split("\\.")[0];
                // Same rewrite for a single path. quoteIdentifierText doubles any double quote in
                // the path so it stays inside the quoted argument, and Matcher.quoteReplacement
                // keeps a $ or \ in the path from being read as a group reference.
                query.replace(0, query.length(), query.toString().trim().replaceAll(tableRegex(tableName),
                        Matcher.quoteReplacement("read_parquet(\"" + quoteIdentifierText(parquetPath.get(0)) + "/part-*.parquet\")")));
            }
             // Front-end runs write the whole result to the output path as a parquet file instead
             // of streaming it. The path's single quotes are doubled so it stays one SQL literal.
             // Only STOP is sent, and the finally block still closes the statement.
             if(details.isIsfront()){
                 StringBuilder copyQuery = new StringBuilder();

                 copyQuery.append("COPY (");
                 copyQuery.append(query.toString());
                 copyQuery.append(") TO '")
                         .append(quoteLiteralText(details.getOutputPath()))
                         .append("' (FORMAT 'parquet');");
                 // {{name}} placeholders become :name for NamedPreparedStatement, and the
                 // non-greedy group keeps two placeholders on one line apart; for example "r =
                 // {{region}} AND y = {{year}}" becomes "r = :region AND y = :year".
                 prepStmt = new NamedPreparedStatement(conn, copyQuery.toString().trim().replaceAll("\\{\\{(.*?)}}", ":$1"), paramValues);
                 bindParams(paramValues, prepStmt);
                 prepStmt.execute();
                consumer.accept("STOP");
                return;
            }else {
                 prepStmt = new NamedPreparedStatement(conn, query.toString().trim().replaceAll("\\{\\{(.*?)}}", ":$1"), paramValues);
                 bindParams(paramValues, prepStmt);
                 rs = prepStmt.executeQuery();
            }
            // rs is set here, because the front-end branch has already returned.
            if(isDataFetch) {
                processResultSetData(rs, details, source, consumer, colRequested, recordLimit, deptCode, traceid);
            }else {
                processResultSetMeta(rs,details, source, consumer, colRequested, deptCode, traceid);
            }
        } catch (Exception e) {
            logError(e, traceid, deptCode);
            Map<String, Object> err=new HashMap();
            // Everything from read_parquet(" to the end of that message line becomes
            // read_parquet(?), so file paths quoted in DuckDB errors do not reach the consumer.
            err.put("error",Objects.nonNull(e.getMessage())?e.getMessage().replaceAll("read_parquet\\(\"[^\n]*","read_parquet(?)"):"Please check logs.");
            consumer.accept(err);
            consumer.accept("STOP");
        }finally {
            // The statement is closed before the result set, after the emitters have already sent
            // STOP; a failure while closing sends a second error map and STOP.
            try {
                if (prepStmt != null)
                    prepStmt.close();
                if (rs != null && !rs.isClosed())
                    rs.close();

            }catch (Exception e) {
                logError(e, traceid, deptCode);
                Map<String, Object> err=new HashMap();
                err.put("error",Objects.nonNull(e.getMessage())?e.getMessage().replaceAll("read_parquet\\(\"[^\n]*","read_parquet(?)"):"Please check logs.");
                consumer.accept(err);
                consumer.accept("STOP");

            }
        }
    }

    /**
     * Excel counterpart of executeParquetQuery: the query names its sheet as ?, and path is used
     * only here, to build the read_xlsx call. Error handling matches the parquet path, except that
     * a failure while closing sends only STOP.
     */
    private void executeQuery(DatasetDetails details, DatasetDetails.Source source, String path,
                              Consumer<Object> consumer, String deptCode, String traceid,
                              DuckDBConnection  conn, int recordLimit,boolean isDataFetch){
        
        List<String> colRequested = source.getRequiredCols();
        List<String> colstoBeRemoved = new ArrayList<>();
        Map<String, Object> paramValues = initializeParams(details, source, deptCode, traceid);
        List<String> dynamicCols = new ArrayList<>();
        String query = prepareQuery(details, source, colRequested, colstoBeRemoved, dynamicCols, deptCode, traceid);

        NamedPreparedStatement prepStmt=null;
        ResultSet rs = null;
        try{
            // Every ? in the query, not only the first, becomes read_xlsx on the given path and
            // default sheet with all_varchar and empty_as_varchar on, and every semicolon is
            // removed. For example, "SELECT * FROM ?;" becomes SELECT * FROM
            // read_xlsx('<path>',sheet='<sheet>', all_varchar=true,empty_as_varchar=true); quotes
            // in the path and sheet name are doubled.
            prepStmt = new NamedPreparedStatement(conn, query.replaceAll("\\?",
                            Matcher.quoteReplacement("read_xlsx('" + quoteLiteralText(path) + "',sheet='"
                                    + quoteLiteralText(source.getDefaultSheetName()) + "', all_varchar=true,empty_as_varchar=true)"))
                    .trim().replaceAll(";","").replaceAll("\\{\\{(.*?)}}",":$1"), paramValues);
            bindParams(paramValues, prepStmt);
            rs = prepStmt.executeQuery();
            if(isDataFetch) {
                processResultSetData(rs, details, source, consumer, colRequested, recordLimit, deptCode, traceid);
            }else {
                processResultSetMeta(rs,details, source, consumer, colRequested, deptCode, traceid);
            }
        } catch (Exception e) {
            logError(e, traceid, deptCode);
            Map<String, Object> err=new HashMap();
            err.put("error",Objects.nonNull(e.getMessage())?e.getMessage().replaceAll("read_parquet\\(\"[^\n]*","read_parquet(?)"):"Please check logs.");
            consumer.accept(err);
            consumer.accept("STOP");
        }finally {
            try {
                if (prepStmt != null)
                    prepStmt.close();
                if (rs != null && !rs.isClosed())
                    rs.close();
            }catch (Exception e) {
                logError(e, traceid, deptCode);
                consumer.accept("STOP");

            }
        }

    }

    private Map<String, Object> initializeParams(DatasetDetails details, DatasetDetails.Source source,
                                                 String deptCode, String traceid) {
        Map<String, Object> paramValues = new HashMap<>();
        // The type match is exact and case-sensitive; sources of any other type get an empty map,
        // and bindParams then binds nothing.
        if ("ParameterDataset".equals(source.getType())) {
            paramValues.putAll(new DataCommonServices().getParameterFromSource(
                    details, source, paramValues, source.getQuery(), deptCode, traceid));
        }
        return paramValues;
    }

    private String prepareQuery(DatasetDetails details, DatasetDetails.Source source,
                                List<String> colRequested, List<String> colstoBeRemoved,
                                List<String> dynamicCols, String deptCode, String traceid) {
        // The query is generated by QueryUtils when a fetch type is set and is neither pipeline
        // nor pds (in any case), or when no fetch type is set and lazy loading is on. Otherwise
        // the source's own query runs unchanged; for example, fetch type PDS, or a null fetch type
        // with lazy loading off, uses the stored query.
        if ((details.getFetchType() != null && !("pipeline".equalsIgnoreCase(details.getFetchType().toString())||"pds".equalsIgnoreCase(details.getFetchType().toString()))) ||
                (details.getFetchType() == null && details.isLazyLoad())) {
            String sql = QueryUtils.createQuery(details, source, source.getDataSourceType(), colRequested,
                    colstoBeRemoved, source.getQuery(), details.getMetaData(), dynamicCols, deptCode, details.isMetaFlag(),source.getuName(), traceid);
            // Generated dynamic columns join the requested columns so the row and metadata filters
            // keep them, and they are recorded on the source along with the generated query.
            colRequested.addAll(dynamicCols);
            source.setDynamicCols(dynamicCols);
            source.setNewquery(sql);
            return sql;
        } else {
            // The stored query is also recorded as the new query, so the source carries one in
            // both branches.
            source.setNewquery(source.getQuery());
            return source.getQuery();
        }
    }

    /**
     * Binds each entry by name according to its value: null sets SQL NULL, a String binds as one
     * object, and any other value is read as a collection. Two or more elements bind as an array,
     * and exactly one binds as that element; for example ["N","S"] goes to setArray and ["N"] to
     * setObject("N"). A SQLException on one key is logged, and the remaining keys are still bound.
     */
    private void bindParams(Map<String, Object> paramValues, NamedPreparedStatement prepStmt) throws SQLException {
        paramValues.keySet().forEach((key) -> {
            try {
                int size = 0;
                java.util.List<Object> values = new ArrayList<>();
                if (paramValues.get(key) == null) {
                    values.add(null);
                } else if (paramValues.get(key) instanceof String) {
                    values.add(paramValues.get(key));
                    size = 0;
                } else {
                    if(paramValues.get(key) instanceof ArrayList){
                        // An ArrayList is used as it is; any other collection is copied into the
                        // fresh list first.
                        values = (ArrayList) paramValues.get(key);
                    }else {
                        values.addAll((Collection<Object>) paramValues.get(key));
                    }
                    size = values.size();
                }
                if (size > 1) {
                    prepStmt.setArray(key, values);
                } else if (values.get(0) == null) {
                    prepStmt.setNull(key,null);
                } else {
                    prepStmt.setObject(key, values.get(0));
                }

            } catch (SQLException e) {
                // Logged under the fixed ids CLOSE, as no trace or department id reaches this
                // method.
                logError(e, "CLOSE","CLOSE");
            }
        });
    }

    /**
     * Emits one list per row holding only the requested columns, in result-set order, then sends
     * STOP. An empty colRequested keeps every column. Each value goes through formatValue with
     * metadata looked up by the raw column label, not the alias.
     */
    private void processResultSetData(ResultSet rs, DatasetDetails details, DatasetDetails.Source source,
                                Consumer<Object> consumer, List<String> colRequested, int recordLimit, String deptCode, String traceid) {
        try {
            int count = 0;
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
            Map<String, MetaData> metData = Objects.nonNull(details.getMetaData()) ?
                    DataCommonUtility.getTransformedMetaData(details.getMetaData()) : null;

            // A recordLimit of -1 means no limit, and 0 emits nothing. rs.next() runs before the
            // count check, so with a limit of 2 and five rows, rows 1 and 2 are sent and the
            // cursor moves to row 3 before the loop ends.
            while (rs.next() && (recordLimit == -1 || count < recordLimit)) {
                List<Object> row = new ArrayList<>();
                ResultSetMetaData meta = rs.getMetaData();
                int columnCount = meta.getColumnCount();
                String executedFrom = details.getExecutedFrom();

                int frontSize = source.getSourceIndex() != -1 ?
                        details.getSources().stream()
                                .filter(z -> z.getSourceIndex() < source.getSourceIndex())
                                .mapToInt(DatasetDetails.Source::getColLength).sum() : 0;

                for (int i = 1; i <= columnCount; i++) {
                    String colLabel = meta.getColumnLabel(i);
                    // Columns are matched by alias, or by metadata key on pipeline runs, so
                    // colRequested must use that same form; a column with no metadata entry
                    // matches on its label.
                    String aliasKey = getAliasKey(colLabel, metData, executedFrom, deptCode, traceid,consumer);
                    if (colRequested.isEmpty() || colRequested.contains(aliasKey)) {
                        Object o = rs.getObject(i);
                        row.add(formatValue(o, metData != null ? metData.get(colLabel) : null,
                                formatter, deptCode, traceid,consumer));
                    }
                }
                consumer.accept(row);
                count++;
            }
            consumer.accept("STOP");
        } catch (Exception e) {
            logError(e, traceid, deptCode);
            Map<String, Object> err=new HashMap();
            err.put("error",Objects.nonNull(e.getMessage())?e.getMessage().replaceAll("read_parquet\\(\"[^\n]*","read_parquet(?)"):"Please check logs.");
            consumer.accept(err);
            consumer.accept("STOP");
        }
    }

    /**
     * Reads only the result set's column metadata, never its rows, and sends one MetaData list for
     * the requested columns, then STOP. Unlike the row path, a null colRequested keeps every
     * column, and matching always uses the alias, even on pipeline runs.
     */
    private void  processResultSetMeta (ResultSet rs, DatasetDetails details, DatasetDetails.Source source,
                                Consumer<Object> consumer, List<String> colRequested,
                                String deptCode, String traceid) {
        try {
            ResultSetMetaData meta = rs.getMetaData();
            int columnCount = meta.getColumnCount();
            List<MetaData> metaDataList = new ArrayList<>();
            Map<String, MetaData> metData = Objects.nonNull(details.getMetaData()) ?
                    DataCommonUtility.getTransformedMetaData(details.getMetaData()) : null;
            // frontSize is the total column count of the sources indexed before this one, so
            // updatedIndex numbers this source's columns after theirs. For example, earlier
            // sources with 3 and 2 columns give 5, so this source's first column gets index 0 and
            // updatedIndex 5; a source index of -1 gives 0.
            int frontSize = source.getSourceIndex() != -1 ?
                    details.getSources().stream()
                            .filter(z -> z.getSourceIndex() < source.getSourceIndex())
                            .mapToInt(DatasetDetails.Source::getColLength).sum() : 0;

            for (int i = 1; i <= columnCount; i++) {
                String colLabel = meta.getColumnLabel(i);
                String aliasKey = metData !=null && metData.get(colLabel) !=null ? metData.get(colLabel).getAlias(): colLabel;
                if (colRequested == null  ||  colRequested.isEmpty() || colRequested.contains(aliasKey)) {
                    MetaData columnMeta = new MetaData();
                    // The key is the database column name, while the alias comes from metadata or
                    // falls back to the column label.
                    columnMeta.setKey(meta.getColumnName(i));
                    columnMeta.setAlias(aliasKey);
                    columnMeta.setTableName(source.getName());
                    columnMeta.setIndex(i - 1);
                    columnMeta.setUpdatedIndex(frontSize + i - 1);
                    try {
                        // The type is the simple name of the JDBC value class, so java.lang.String
                        // gives String; a class that cannot be loaded gives an empty string.
                        columnMeta.setType(Class.forName(meta.getColumnClassName(i)).getSimpleName());
                    } catch (ClassNotFoundException e) {
                        columnMeta.setType("");
                    }
                    // ctype and dtype are copied only when metadata exists for this label;
                    // otherwise they keep MetaData's defaults.
                    if(metData !=null && metData.get(colLabel) !=null) {
                        columnMeta.setCtype(metData.get(colLabel).getCtype());
                        columnMeta.setDtype(metData.get(colLabel).getDtype());
                    }
                    metaDataList.add(columnMeta);
                }
            }
            consumer.accept(metaDataList);
            consumer.accept("STOP");
        } catch (Exception e) {
            logError(e, traceid, deptCode);
            Map<String, Object> err=new HashMap();
            err.put("error",Objects.nonNull(e.getMessage())?e.getMessage().replaceAll("read_parquet\\(\"[^\n]*","read_parquet(?)"):"Please check logs.");
            consumer.accept(err);
            consumer.accept("STOP");

        }
    }

    /**
     * Pipeline runs match on the metadata key and other runs on the alias; both fall back to the
     * raw label when no metadata entry exists. On an exception the method logs, sends STOP and
     * returns null, which the caller then matches only against an empty colRequested or one that
     * holds null.
     */
    private String getAliasKey(String colLabel, Map<String, MetaData> metData, String executedFrom, String deptCode, String traceid,Consumer<Object> consumer) {
        try {
            if ("pipeline".equalsIgnoreCase(executedFrom)) {
                return metData !=null && metData.get(colLabel) !=null ? metData.get(colLabel).getKey(): colLabel;
            }
            return metData !=null && metData.get(colLabel) !=null ? metData.get(colLabel).getAlias() :colLabel;
        } catch (Exception e) {
            logError(e, traceid, deptCode);
            consumer.accept("STOP");

        }
        return null;
    }



    /**
     * Values without metadata, and null values, pass through unchanged. Dates are first rendered
     * as "yyyy-MM-dd HH:mm:ss" text before any type-specific reformatting. A value that fails to
     * reformat is logged and passed on as it came; the stream goes on.
     */
    private Object formatValue(Object value, MetaData meta, SimpleDateFormat formatter,
                               String deptCode, String traceid,Consumer<Object> consumer) {
        try {
            if (Objects.isNull(meta) || Objects.isNull(value)) {
                return value;
            }

            // The date, timestamp and datetime types, matched case-insensitively, share one path
            // in which DataCommonUtility reshapes the text using the column's ctype.
            if ("date".equalsIgnoreCase(meta.getType()) || "timestamp".equalsIgnoreCase(meta.getType()) ||
                    "datetime".equalsIgnoreCase(meta.getType())) {
                return DataCommonUtility.changeDateFormat(value instanceof Date ? formatter.format(value) : value.toString(),
                        meta.getCtype(), deptCode, traceid);
            }

            // String-typed columns are reshaped the same way through changeStringFormat; values
            // that are not Dates go through toString first.
            if ("string".equalsIgnoreCase(meta.getType())) {
                return DataCommonUtility.changeStringFormat(value instanceof Date ? formatter.format(value) : value.toString(),
                        meta.getCtype(), deptCode, traceid);
            }

            return value instanceof Date ? formatter.format(value) : value;
        } catch (Exception e) {
            logError(e, traceid, deptCode);

        }
        return value;
    }


    /**
     * Matches the name as a whole word that stands outside double quotes.
     */
    private static String tableRegex(String name) {
        // The first two lookarounds reject a word character on either side of the name. The last
        // lookahead requires an even number of double quotes from the match to the end, which
        // holds only outside a quoted span. In FROM sales the name matches; in "sales" or sales_2
        // it does not.
        return "(?<!\\w)" + Pattern.quote(name) + "(?!\\w)(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
    }

    private static String quoteLiteralText(String value) {
        // Doubles single quotes so the value stays one SQL string literal; a null value becomes
        // the text null.
        return String.valueOf(value).replace("'", "''");
    }

    private static String quoteIdentifierText(String value) {
        // Doubles double quotes so the value stays inside a double-quoted argument; a null value
        // becomes the text null.
        return String.valueOf(value).replace("\"", "\"\"");
    }

    private void logError(Exception e, String traceid, String deptCode) {
        // Every failure in this class is logged through AuditLoggerUtil under the SparkService
        // class, with the exception's message, the trace id and the department code.
        AuditLoggerUtil.log(6, 2, SparkService.class,
                e.getMessage(), traceid, deptCode, e);
    }
}
