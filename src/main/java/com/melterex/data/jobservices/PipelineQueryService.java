/*
 * Runs one SQL query over a DuckDB connection as a Callable task and returns its result as a list.
 * The query's {{name}} placeholders are turned into named parameters and bound from the dataset's
 * parameter values. After execution, each row is read column by column, with values reformatted
 * according to the column's metadata. On success, element 0 of the returned list is the visible
 * metadata and the rows follow. Errors during execution or reading are logged and returned as a
 * map with an "error" key rather than thrown.
 */
package com.melterex.data.jobservices;

import com.melterex.data.utility.BreakException;
import com.aivhub.data.dao.DataCommonUtility;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.data.dao.NamedPreparedStatement;
import com.aivhub.logs.AuditLoggerUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.duckdb.DuckDBConnection;

public class PipelineQueryService implements Callable {

    /**
     * Task inputs, set once in the constructor and read by call(); the connection is only used to
     * prepare the statement and is not closed by this class.
     */
    DatasetDetails details;
    String deptCode;
    String traceid;
    DuckDBConnection conn;
    int recordLimit;
    String query;

    /**
     * Pattern applied to java.util.Date values, which includes its java.sql subclasses, before any
     * further formatting.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public PipelineQueryService(DatasetDetails details, String deptCode, String traceid, DuckDBConnection conn, int recordLimit, String query)
    {
        this.details = details;
        this.deptCode = deptCode;
        this.traceid = traceid;
        this.conn = conn;
        this.recordLimit = recordLimit;
        this.query = query;
    }

    @Override
    public List<Object> call() throws Exception {
        return executeParquetQuery();

    }

    public List<Object> executeParquetQuery() {
        Map<String, Object> paramValues = initializeParams(details, deptCode, traceid);
        NamedPreparedStatement prepStmt = null;
        ResultSet rs = null;

        try {
            // {{name}} placeholders become :name named parameters
            prepStmt = new NamedPreparedStatement(conn, query.trim().replaceAll("\\{\\{(.*?)}}", ":$1"), paramValues);
            // Binding errors leave bindParams as an unchecked BreakException and are handled by
            // the catch below like any other failure.
            bindParams(paramValues, prepStmt);
            rs = prepStmt.executeQuery();
            return processResultSetData(rs, details, recordLimit, deptCode, traceid);
        } catch (Exception  e) {
            logError(e, traceid, deptCode);
            Map<String, Object> err = new HashMap<>();
            // Text from read_parquet(" to the end of the line is cut down to read_parquet(?), so
            // the file argument is not returned to the caller; a null message becomes a fixed
            // hint. This list holds only the error map, with no metadata element.
            err.put("error", (e.getMessage() != null ? e.getMessage().replaceAll("read_parquet\\(\"[^\n]*","read_parquet(?)") : "Please check logs."));

            List<Object> ll = new ArrayList<>();
            ll.add(err);
            return ll;
        } finally {
            // The statement is closed before the result set; errors while closing are only logged
            // and never replace the value already returned.
            try {
                if (prepStmt != null) prepStmt.close();
                if (rs != null && !rs.isClosed()) {
                    rs.close();
                }
            } catch (Exception e) {
                logError(e, traceid, deptCode);
            }
        }
    }

    private List<Object> processResultSetData(ResultSet rs, DatasetDetails details, int recordLimit, String deptCode, String traceid)
    {

        List<Object> fullData = new ArrayList<>();
        try {
            // Element 0 of the result is always the metadata list without removed columns (empty
            // without metadata); the rows start at index 1.
            fullData.add(details.getMetaData() == null ? new ArrayList<>() : details.getMetaData().stream().filter(y -> !y.isIsremove()).collect(Collectors.toList()));
            // The count caps rows, and a recordLimit of -1 reads all of them; with 100 rows and a
            // limit of 10, the loop stops once count reaches 10 and the list holds 11 elements.
            int count = 0;
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);


            // Lookup from column label to metadata, or null when there is no metadata, in which
            // case every value is kept as read.
            Map<String, MetaData> metData = details.getMetaData()!= null ? DataCommonUtility.getTransformedMetaData(details.getMetaData()) : null;

            while (rs.next() && (recordLimit == -1 || count < recordLimit) ) {
                List<Object> row = new ArrayList<>();
                ResultSetMetaData meta = rs.getMetaData();
                int columnCount = meta.getColumnCount();
                String executedFrom = details.getExecutedFrom();
                int frontSize = 0;
                for (int i = 1; i <= columnCount; i++) {
                    String colLabel = meta.getColumnLabel(i);
                    getAliasKey(colLabel, metData, executedFrom, deptCode, traceid);

                    Object o = rs.getObject(i);

                                          // Cells keep the result set's column order; a formatting
                                          // error yields null for that cell instead of failing the
                                          // row.
                                          row.add(formatValue(o, (metData != null ? metData.get(colLabel) : null), formatter, deptCode, traceid));


                }

                fullData.add(row);
                count++;
            }
            return fullData;
        } catch (Exception e) {
            // Rows already read are kept, and the error map is appended after them.
            logError(e, traceid, deptCode);
            Map<String, Object> err = new HashMap<>();
            err.put("error", (e.getMessage() != null ? e.getMessage().replaceAll("read_parquet\\(\"[^\n]*","read_parquet(?)") : "Please check logs."));
            fullData.add(err);
            return fullData;
        }
    }

    /**
     * The dataset's parameter values, bound where the query names them as {{name}}.
     */
    private Map<String, Object> initializeParams(DatasetDetails details, String deptCode, String traceid) {
        Map<String, Object> paramValues = new HashMap<>();
        // Copied into a new map; with no parameter values the map stays empty and nothing is
        // bound.
        if (details.getParamValues() != null) paramValues.putAll(details.getParamValues());

        return paramValues;

    }


    private void bindParams(Map<String, Object> paramValues, NamedPreparedStatement prepStmt) throws SQLException {
        paramValues.keySet().forEach(l -> {
            try {

                // s counts elements only for collections; null and string values leave it at 0 and
                // take the single-value path.
                int s = 0;
                List ll = new ArrayList();
                if (paramValues.get(l) == null) {
                    ll.add(null);
                } else if (paramValues.get(l) instanceof String) {
                    ll.add(paramValues.get(l));
                    s = 0;
                } else {
                    if (paramValues.get(l) instanceof ArrayList) {
                        ll = (ArrayList)paramValues.get(l);
                    } else {
                        ll.addAll((Collection) paramValues.get(l));
                    }

                    s = ll.size();
                }

                // Two or more elements bind as an array, otherwise the first element is bound:
                // ["A","B"] goes to setArray, ["A"] goes to setObject("A"), and a null value goes
                // to setNull.
                if (s > 1) {
                    prepStmt.setArray(l, ll);
                } else {
                    if (ll.get(0) == null) {
                        prepStmt.setNull(l, null);

                    } else {
                        prepStmt.setObject(l, ll.get(0));

                    }
                }
            } catch (SQLException e) {
                // Wrapped because the lambda cannot throw SQLException; the exception ends the
                // forEach, so the remaining parameters are not bound.
                throw new BreakException(null, e);           }
        });
    }


    private Object formatValue(Object value, MetaData meta, SimpleDateFormat formatter, String deptCode, String traceid) {
        try
        {
            if (meta != null && value!= null) {
                // Type names match ignoring case, so "DATE", "Timestamp" and "datetime" all take
                // the date path, using the column's ctype.
                if ("date".equalsIgnoreCase(meta.getType()) || "timestamp".equalsIgnoreCase(meta.getType()) || "datetime".equalsIgnoreCase(meta.getType()))
                {
                    return DataCommonUtility.changeDateFormat(
                            value instanceof Date ?  formatter.format(value) : value.toString(),
                            meta.getCtype(), deptCode, traceid);
                }
                else if("string".equalsIgnoreCase(meta.getType()))
                {
                    return DataCommonUtility.changeStringFormat(
                            value instanceof Date ?  formatter.format(value) : value.toString(),
                            meta.getCtype(), deptCode, traceid);
                } else {
                    // Other typed columns only convert Date values to the fixed pattern and keep
                    // everything else as is.
                    return value instanceof Date ? formatter.format(value) : value;
                }
            }
        } catch (Exception e)
        {
            logError(e, traceid, deptCode);
            return null;
        }

        return value;
    }


    private String getAliasKey(String colLabel, Map<String, MetaData> metData, String executedFrom, String deptCode, String traceid)
    {
        try
        {
            // Falls back to the column label when no metadata entry exists for it.
            return ((metData != null) && (metData.get(colLabel) != null) ? metData.get(colLabel).getKey() : colLabel);
        } catch (Exception e) {
            logError(e, traceid, deptCode);
            return null;
        }
    }

    private void logError(Exception e, String traceid, String deptCode)
    {
        // Every error in this class is logged here with the task's trace id and department code.
        AuditLoggerUtil.log(6, 2, SparkService.class,
                e.getMessage(), traceid, deptCode, e);
    }

}
