/*
 * Runs a BigQuery query for one dataset source and streams the result into a consumer, ending the
 * stream with a "STOP" message. fillBuffer fills in query parameters for parameter datasets, then
 * calls exec, which builds a client with getBigQuery and takes either the direct-query path or the
 * insert-and-poll job path; both paths end in the lazy page iterator from getPages. With metaFlag
 * set it sends one column description built from the first page; otherwise each page goes through
 * getData (rows as lists) or getJsonData (rows as maps), depending on isAdvanceScript. The
 * rowsSent counter is shared across pages, so recordLimit caps the total row count. Most failures
 * are logged and turned into a null return or a "STOP" message rather than thrown.
 */
package com.melterex.data.service;

import com.aivhub.data.dao.DataCommonUtility;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Data;
import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.BigqueryRequest;
import com.google.api.services.bigquery.BigqueryScopes;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.JobConfiguration;
import com.google.api.services.bigquery.model.JobConfigurationQuery;
import com.google.api.services.bigquery.model.QueryRequest;
import com.google.api.services.bigquery.model.QueryResponse;
import com.google.api.services.bigquery.model.TableCell;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableRow;
import com.google.gson.stream.JsonWriter;
import com.melterex.data.utility.AppSettings;

import io.micrometer.core.instrument.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class BigQueryUtils {
    private DatasetDetails dsdetails;
    private DatasetDetails.Source source;
    private List<String> colRequested;
    private String sourceName;
    private List<MetaData> metadataIN;
    private boolean metaFlag;
    /**
     * Copied from the source once, in the constructor; it chooses map rows over list rows and the
     * short metadata form.
     */
    boolean isAdvanceScript;
    /**
     * Running count of rows this instance has handed to the consumer. It grows across every page
     * and is never reset, so a second fillBuffer call on the same instance starts from the earlier
     * total.
     */
    private int rowsSent;

    /**
     * Only stores the arguments. colRequested must not be null, because the row and metadata
     * filters call size() on it; an empty list means keep every column.
     */
    public BigQueryUtils(DatasetDetails.Source source, DatasetDetails details, List<String> colRequested, String sourceName, List<MetaData> metadataIN, boolean metaFlag) {
        this.source = source;
        this.dsdetails = details;
        this.colRequested = colRequested;
        this.sourceName = sourceName;
        this.metadataIN = metadataIN;
        this.metaFlag = metaFlag;
        isAdvanceScript = source.getisAdvanceScript();
    }

    /**
     * Each outcome sends "STOP" to buf, either here or inside getData or getJsonData. Before that
     * it sends either one metadata message or one message per row. executedFrom "pipeline"
     * switches the column naming to metadata keys instead of aliases, and a recordLimit of zero or
     * below means no row limit.
     */
    public void fillBuffer(Consumer<Object> buf,String executedFrom,int recordLimit,String deptCode,String traceid) {
        try {
            String newquery = source.getNewquery();
            Iterator<GetQueryResultsResponse> pages = null;
            List<Map<String, Object>> list = null;
            JsonWriter writer = null;
            JsonWriter dumpwriter = null;
try {
            // Only "ParameterDataset" sources have {{name}} placeholders filled in. If the
            // substitution fails, newquery becomes null and the query run that follows fails in
            // turn, which ends in the null-pages branch below.
            if ("ParameterDataset".equals(source.getType())) {
                Map<String, Object> paramValues = dsdetails.getParamValues();
                newquery = replacePlaceholders(newquery, paramValues, source.getParameters(), traceid,deptCode,buf);
            }
            // deptCode is passed for both cwdir and deptCode, so it also becomes the directory
            // segment of the credential file path. exec ignores the project name given here and
            // uses the data source's project id instead.
            pages = exec(sourceName != null ? sourceName : source.getDataSourceName(), source.isAsync(), newquery, source.isBatch(), source.getWaitTime(), source.isLegacy(), deptCode, deptCode,traceid);
            // A null iterator means exec or run failed and already logged the cause, so the
            // consumer sees "STOP" with no rows.
            if (pages == null) {
                buf.accept("STOP");
                return;
            }
            Map<String, MetaData> tranMeta = null;
            List<Map<String, Object>> advanceMetData = null;

            // When the metadata transform fails, tranMeta stays null and every later lookup falls
            // back to the raw schema field names.
            try {
                if (metadataIN != null) {
                tranMeta = DataCommonUtility.getTransformedMetaData(metadataIN);
                }
            } catch (Exception e) {
                AuditLoggerUtil.log(6,2,BigQueryUtils.class,e.getMessage(),traceid,deptCode,e);
            }

            GetQueryResultsResponse res = null;
            Map<String, Object> obj = null;
            List<Object> lstobj = null;

            // Metadata mode fetches only the first page and never reads any rows.
            if (metaFlag) {
                if (isAdvanceScript == false) {
                    res = pages.next();
                    buf.accept(getMetaData(executedFrom, recordLimit, deptCode, deptCode, res, tranMeta, source.getRequiredCols(), sourceName, traceid));
                    buf.accept("STOP");
                    return;
                } else {
                    res = pages.next();
                    advanceMetData = new ArrayList<>();
                    int k = 0;
                    // k counts only the columns that are kept. For schema a, b, c with
                    // colRequested [a, c], the result is a at index 0 and c at index 1.
                    for (TableFieldSchema field : res.getSchema().getFields()) {
                        if (colRequested.size() == 0 || colRequested.contains(field.getName())) {
                            advanceMetData.add(Map.of("key", field.getName(), "alias", field.getName(), "type", field.getType(), "index", k++));
                        }
                    }
                    buf.accept(advanceMetData);
                    buf.accept("STOP");
                    return;
                }

            }
            int i;
            // Return code 1 means recordLimit was reached, so the loop stops and "STOP" is sent
            // once below. Return code -1 means the helper already sent "STOP", so the method
            // returns without sending it again. A page that failed to load arrives as null and
            // makes the helper return -1.
            while (pages != null && pages.hasNext()) {
                res = pages.next();
                if (isAdvanceScript) {
                    i = getJsonData(buf, executedFrom, recordLimit, deptCode, deptCode, res, tranMeta,traceid);
                } else {
                    i = getData(buf, executedFrom, recordLimit, deptCode, deptCode, res, tranMeta,traceid);
                }
                if (i == 1) {
                    break;
                }
                if (i == -1) {
                    return;
                }
            }
            buf.accept("STOP");
        }  catch (Exception e) {
            AuditLoggerUtil.log(6,2,BigQueryUtils.class,e.getMessage(),traceid,deptCode,e);
            buf.accept("STOP");
            return;
        }
        }catch (Exception e) {
            AuditLoggerUtil.log(6,2,BigQueryUtils.class,"Dataset calling went wrong",traceid,deptCode,e);
            buf.accept("STOP");
            return;
        }
    }

    /**
     * The project id always comes from the source's data source, which replaces projectIdIn. A
     * null data source therefore fails here with a logged exception and returns null. isAsync
     * chooses between the job-polling run overload and the direct-query run overload.
     */
    private Iterator<GetQueryResultsResponse> exec(final String projectIdIn, final boolean isAsync, final String queryString, final boolean batch, final long waitTime, final boolean isLegacy, final String cwdir, String deptCode,String traceid) {
        try {
        String ogProjectId = projectIdIn;
        DatasetDetails.DataSource out_Ext = source.getDataSource();
        ogProjectId = out_Ext.getG_project_id();
        if (isAsync) {
            return run(ogProjectId, getBigQuery(out_Ext, cwdir, deptCode,traceid), queryString, batch, waitTime, isLegacy, deptCode,traceid);
        }
        return run(ogProjectId, getBigQuery(out_Ext, cwdir, deptCode,traceid), queryString, waitTime, isLegacy, deptCode,traceid);
    }  catch (Exception e) {
        AuditLoggerUtil.log(6,2,BigQueryUtils.class,e.getMessage(),traceid,deptCode,e);
        return null;
    }

    }

    /**
     * waitTime is the server-side query timeout in this path. After the query call, the results
     * are read again through getQueryResults using the returned job reference, so the first page
     * is fetched by getPages and not taken from the query response.
     */
    private static Iterator<GetQueryResultsResponse> run(final String projectIdIn, final Bigquery bigquery, final String queryString, final long waitTime, final boolean isLegacy, String deptCode,String traceid) {
        try {
            QueryResponse query = bigquery.jobs().query(
                    projectIdIn,
                    new QueryRequest().setTimeoutMs(waitTime).setUseLegacySql(isLegacy)
                            .setQuery(queryString)).execute();

        Bigquery.Jobs.GetQueryResults getRequest = bigquery.jobs().getQueryResults(query.getJobReference().getProjectId(),
                query.getJobReference().getJobId());
        return getPages(getRequest,deptCode,traceid);
    }  catch (Exception e) {
        AuditLoggerUtil.log(6,2,BigQueryUtils.class,e.getMessage(),traceid,deptCode,e);
        return null;
    }
    }
 
    /**
     * In this path waitTime is the pause between status checks. The return value of pollJob is not
     * checked, so results are requested even if polling ended with an error. A null job from
     * asyncQuery fails at getJobReference and is logged, and the method returns null.
     */
    private static Iterator<GetQueryResultsResponse> run(final String projectIdIn, final Bigquery bigquery, final String queryString, final boolean batch, final long waitTime, final boolean isLegacy, final String deptCode,final String traceid) {
        try {
        Job query = asyncQuery(bigquery, projectIdIn, queryString, batch, isLegacy, deptCode ,traceid);

        Bigquery.Jobs.Get getRequest = bigquery.jobs().get(projectIdIn, query.getJobReference().getJobId());
        pollJob(getRequest, waitTime,deptCode,traceid);

        Bigquery.Jobs.GetQueryResults resultsRequest = bigquery.jobs()
                .getQueryResults(projectIdIn
                        , query.getJobReference().getJobId());
        return getPages(resultsRequest,deptCode,traceid);
    } catch (Exception e) {
        AuditLoggerUtil.log(6,2,BigQueryUtils.class,e.getMessage(),traceid,deptCode,e);
        return null;
    }
    }

    /**
     * BATCH priority is set only when batch is true; otherwise no priority is set and the server
     * default applies. Any insert failure is logged and returns null.
     */
    private static Job asyncQuery(final Bigquery bigquery, final String projectId, final String querySql, final boolean batch, final boolean isLegacy, final String deptCode,final String traceid) {
        try {
        JobConfigurationQuery queryConfig = new JobConfigurationQuery().setQuery(querySql);
        if (batch) {
            queryConfig.setPriority("BATCH");
        }
        queryConfig.setUseLegacySql(isLegacy);
        Job job = new Job().setConfiguration(new JobConfiguration().setQuery(queryConfig));
        return bigquery.jobs().insert(projectId, job).execute();
} catch (Exception e) {
    AuditLoggerUtil.log(6,2,BigQueryUtils.class,e.getMessage(),traceid,deptCode,e);
    return null;
}
    }

    /**
     * Runs the same Get request again after each pause until the job state is "DONE", with no
     * limit on attempts. For example, an interval of 2000 checks about every two seconds. An
     * interrupt, a negative interval or a request error ends the loop with a logged null.
     */
    private static Job pollJob(final Bigquery.Jobs.Get request, final long interval, final String deptCode,final String traceid)
    {
        try {
            Job job;
            for (job = request.execute(); (!job.getStatus().getState().equals("DONE")); job = request.execute()) {
                Thread.sleep(interval);
            }
            return job;
        } catch (Exception e) {
            AuditLoggerUtil.log(6,2,BigQueryUtils.class,e.getMessage(),traceid,deptCode,e);
            return null;
        }
    }


    /**
     * Builds the client for one of three credential sources: application default credentials when
     * out_Ext is null, a service-account JSON key file for key type "json", or a service account
     * id plus a P12 key file for "p12". Any other key type returns null, as does a null key type
     * (through the outer handler).
     */
    private Bigquery getBigQuery(DatasetDetails.DataSource out_Ext, final String cwdir, String deptCode,String traceid) {
        try {
        NetHttpTransport transport = new NetHttpTransport();
        JacksonFactory factory = new JacksonFactory();
        Bigquery bigquery = null;
        Map<String, String> hierarchyobject = new HashMap();
        String datasourcepath = null;
        if (out_Ext != null) {
                // The key file path is repo location, cwdir, then RESOURCES/Datasources, then the
                // file name. For example, "/repo", "D1" and "k.json" give
                // "/repo/D1/RESOURCES/Datasources/k.json".
                datasourcepath = dsdetails.getRepoLoc() + "/" + cwdir + "/RESOURCES/Datasources" + "/" + out_Ext.getG_filename();
        }

        if (out_Ext == null) {
            try {

                GoogleCredential credential = GoogleCredential.getApplicationDefault(transport, factory);
                if (credential.createScopedRequired()) {
                    credential = credential.createScoped(BigqueryScopes.all());
                }
               bigquery = new Bigquery.Builder(transport, factory, credential).setRootUrl(AppSettings.BIGQUERY_ROOT_URL).setApplicationName("AIS").build();
            } catch (IOException e) {

                AuditLoggerUtil.log(6,2,BigQueryUtils.class,e.getMessage(),traceid,deptCode,e);
            }
            // If loading the default credentials failed, bigquery is still null here, and exec
            // then fails when it uses it.
            return bigquery;
        }

        if (out_Ext.getG_key_type().equals("json")) {
            try {
                GoogleCredential credential = GoogleCredential.fromStream(new FileInputStream(datasourcepath));
                if (credential.createScopedRequired()) {
                    credential = credential.createScoped(BigqueryScopes.all());
                }
               bigquery = new Bigquery.Builder(transport, factory, credential).setRootUrl(AppSettings.BIGQUERY_ROOT_URL).setApplicationName("AIS").build();
               return bigquery;
            } catch (Exception e) {
                AuditLoggerUtil.log(6,2,BigQueryUtils.class,e.getMessage(),traceid,deptCode,e);
                    return null;
            }
            }

        if (out_Ext.getG_key_type().equals("p12")) {
            try {
                GoogleCredential credential = new GoogleCredential.Builder().setTransport(transport).setJsonFactory(factory).setServiceAccountId(
                        out_Ext.getG_service_account_id().toString()).setServiceAccountPrivateKeyFromP12File(
                        new File(datasourcepath)).setServiceAccountScopes(Collections.singleton("https://www.googleapis.com/auth/bigquery"))
                        .build();
                if (credential.createScopedRequired()) {
                    credential = credential.createScoped(BigqueryScopes.all());
                }
                // Define the BigQuery object
               bigquery = new Bigquery.Builder(transport, factory, credential).setRootUrl(AppSettings.BIGQUERY_ROOT_URL).setApplicationName("AIS").build();
               return bigquery;
            } catch (Exception e) {
                AuditLoggerUtil.log(6,2,BigQueryUtils.class,e.getMessage(),traceid,deptCode,e);

            }
            return null;
        }
        return bigquery;
    }catch (Exception e) {
        AuditLoggerUtil.log(6,2,BigQueryUtils.class,e.getMessage(),traceid,deptCode,e);
        return null;
    } 
    }

    /**
     * Pages are fetched lazily: each next() call runs the current request. hasNext starts as true,
     * so at least one request is always made.
     */
    private static <T extends GenericJson> Iterator<T> getPages(final BigqueryRequest<T> requestTemplate,final String deptCode,final String traceid){
        class PageIterator implements Iterator<T> {
            private BigqueryRequest<T> request;
            private boolean hasNext = true;

            PageIterator(final BigqueryRequest<T> requestTemplate) {
                this.request = requestTemplate;
            }
            public boolean hasNext() {
                return this.hasNext;
            }
            public T next() {
                if (!this.hasNext) {
                    throw new NoSuchElementException();
                }
                try {
                    T response = this.request.execute();
                    // A pageToken in the response is copied onto the request, so the next call
                    // fetches the following page. The first response without a token ends the
                    // iteration.
                    if (response.containsKey("pageToken")) {
                        this.request = this.request.set("pageToken", response.get("pageToken"));
                    } else {
                        this.hasNext = false;
                    }
                    return response;
                } catch (IOException e) {
                    AuditLoggerUtil.log(6,2,BigQueryUtils.class,e.getMessage(),traceid,deptCode,e);
                    this.hasNext = false;
                    return null;
                }
            }

            /**
             * Removing fetches the next page and discards it.
             */
            public void remove() {
                next();
            }
        }
        return new PageIterator(requestTemplate);
    }  



    /**
     * Turns a parameter map into flat key/value strings, replacing the contents of the map it is
     * given. The map is written as JSON, the outer braces are stripped, and the text is split on
     * colons and commas that are not inside square brackets. Alternate parts then become key and
     * value. For example, {"a":[1, 2]} becomes "a":[1,2], splits into "a" and [1,2], and is stored
     * as key a with value 1,2. Whitespace and brackets are removed from values and double quotes
     * are escaped. An odd final part is dropped.
     */
    private static Map<String, Object> getParametersString(Map<String, Object> paramsIN) {
        String json = new JSONObject(paramsIN).toString();
        String strParamUpd = json.replaceAll("^\\{|\\}$", "");
        String[] parts = strParamUpd.split("(:|,)(?![^\\[]*\\])");
        paramsIN.clear();
        for (int i = 0; i < parts.length - 1; i += 2) {
            paramsIN.put(parts[i].replace("\"", ""), parts[i + 1].replaceAll("\\[|\\]|\\s", "").replace("\"", "\\\""));
        }
        return paramsIN;
    }

    /**
     * Builds one MetaData per kept column of the first page's schema. The key is always the schema
     * field name. The alias is the metadata key for pipeline calls and the metadata alias
     * otherwise, and it falls back to the field name when neither is present. Filtering by
     * colRequested compares against this alias. The advance-script branch returns an empty list.
     */
    private List<MetaData> getMetaData(String executedFrom, int recordLimit, String deptCode, String vdeptCode, GetQueryResultsResponse res, Map<String, MetaData> tranMeta, List<String> reqCols, String sourceName,String traceid) {
        try {
        List<Map<String, Object>> list1 = new ArrayList();
        List<MetaData> list = new ArrayList();
        MetaData obj;
            if (source.getisAdvanceScript() == false) {
                int frontSize, index;
                index = 0;
                // frontSize is the total column count of sources with a lower source index, so
                // indexes can be shifted into a combined column space. For example, earlier
                // sources of 3 and 2 columns give frontSize 5, and this source's kept columns get
                // updated indexes 5, 6 and so on. A source index of -1 means no shift.
                frontSize = (source.getSourceIndex() == -1) ? 0 : dsdetails.getSources().stream().filter(z -> z.getSourceIndex() < source.getSourceIndex()).mapToInt(z -> z.getColLength()).sum();

                for (int i = 0; i < res.getSchema().getFields().size(); i++) {
                    String aliasKey = ("pipeline".equalsIgnoreCase(executedFrom)) ? (tranMeta != null && tranMeta.get(res.getSchema().getFields().get(i).getName()) != null && tranMeta.get(res.getSchema().getFields().get(i).getName()).getKey() != null ? tranMeta.get(res.getSchema().getFields().get(i).getName()).getKey().toString() : res.getSchema().getFields().get(i).getName()) : (tranMeta != null && tranMeta.get(res.getSchema().getFields().get(i).getName()) != null && tranMeta.get(res.getSchema().getFields().get(i).getName()).getAlias() != null ? tranMeta.get(res.getSchema().getFields().get(i).getName()).getAlias().toString() : res.getSchema().getFields().get(i).getName());
                    if (colRequested.size() == 0 || (colRequested.size() > 0 && colRequested.contains(aliasKey))) {

                        obj = new MetaData();
                        obj.setKey(("pipeline".equalsIgnoreCase(executedFrom)) ? res.getSchema().getFields().get(i).getName() : res.getSchema().getFields().get(i).getName());
                        obj.setType(res.getSchema().getFields().get(i).getType());
                        obj.setTableName(sourceName);
                        obj.setAlias(aliasKey);
                        obj.setIndex(index);
                        obj.setUpdatedIndex((frontSize == 0) ? index : frontSize + index);
                        index++;
                        list.add(obj);
                    }
                }
            } else {

                int i = 0;
            }
        return list;
        } catch (Exception e) {
            AuditLoggerUtil.log(6,2,BigQueryUtils.class,e.getMessage(),traceid,deptCode,e);
            return null;
        }
    }

    /**
     * Converts one page into one map per row, keyed by the metadata key when it is not blank and
     * by the schema field name otherwise. Cells are matched to names by position, so the row cells
     * must follow the schema field order. The method returns 0 when the page is finished, 1 when
     * the limit is reached and -1 after a failure, once "STOP" has been sent.
     */
    private int getJsonData(Consumer<Object> buf, String executedFrom, int recordLimit, String deptCode, String vdeptCode, GetQueryResultsResponse res, Map<String, MetaData> tranMeta,String traceid) {
        try {
        String[] colKeys = null;
        if (colKeys == null) {
            colKeys = new String[res.getSchema().getFields().size()];
            for (int i = 0; i < res.getSchema().getFields().size(); i++) {
                colKeys[i] = res.getSchema().getFields().get(i).getName();
            }
        }
        for (TableRow row : res.getRows() != null ? res.getRows() : Collections.<TableRow>emptyList()) {
            // The limit is checked before each row. With a limit of 100, a first page of 60 rows
            // and a second page of 50 rows, all 60 are sent, then 40 more, and the 41st row of
            // page two returns 1. If a page ends exactly at the limit, the next page is still
            // fetched and returns 1 at its first row.
            if (recordLimit > 0 && (recordLimit > 0 ? rowsSent >= recordLimit : false)) {
                return 1;
            }
            Map<String, Object> obj = new HashMap<>();
            int i = 0;
            for (TableCell field : row.getF()) {
                String aliasKey = tranMeta != null && tranMeta.get(colKeys[i]) != null && StringUtils.isNotBlank(tranMeta.get(colKeys[i]).getKey()) ? tranMeta.get(colKeys[i]).getKey() : colKeys[i];
                if (colRequested.size() == 0 || (colRequested.size() > 0 && colRequested.contains(aliasKey))) {
                    // Format conversion looks up tranMeta by the resolved key, not by the schema
                    // name, and applies only when a non-blank ctype is set. Date and timestamp
                    // columns go through changeDateFormat and string columns through
                    // changeStringFormat. Data.isNull turns the client library's null marker into
                    // a Java null.
                    if (tranMeta != null && tranMeta.get(aliasKey) != null && (tranMeta.get(aliasKey).getType().equalsIgnoreCase("date") || tranMeta.get(aliasKey).getType().equalsIgnoreCase("timestamp")) && tranMeta.get(aliasKey).getCtype() != null && StringUtils.isNotBlank(tranMeta.get(aliasKey).getCtype())) {
                        obj.put(aliasKey, DataCommonUtility.changeDateFormat(Data.isNull(field.getV()) ? null : field.getV().toString(), tranMeta.get(aliasKey).getCtype(), deptCode,traceid));
                    } else if (tranMeta != null && tranMeta.get(aliasKey) != null && tranMeta.get(aliasKey).getType().equalsIgnoreCase("string") && tranMeta.get(aliasKey).getCtype() != null && StringUtils.isNotBlank(tranMeta.get(aliasKey).getCtype())) {
                        obj.put(aliasKey, DataCommonUtility.changeStringFormat(Data.isNull(field.getV()) ? null : field.getV().toString(), tranMeta.get(aliasKey).getCtype(), deptCode,traceid));
                    } else
                        obj.put(aliasKey, Data.isNull(field.getV()) ? null : field.getV());
                }
                i++;
            }
            rowsSent++;
            buf.accept(obj);
        }
        return 0;
    } catch (Exception e) {
        AuditLoggerUtil.log(6,2,BigQueryUtils.class,e.getMessage(),traceid,deptCode,e);
        buf.accept("STOP");
        return -1;
    }
    }

    /**
     * Same paging, limit and return-code rules as getJsonData, but each row is a list holding only
     * the kept cells, in schema order. Only pipeline calls apply date and string conversions and
     * name columns by metadata key; other calls name columns by non-blank alias and pass values
     * through unchanged.
     */
    private int getData(Consumer<Object> buf, String executedFrom, int recordLimit, String deptCode, String vdeptCode, GetQueryResultsResponse res, Map<String, MetaData> tranMeta,String traceid) {
        try {
        String[] colKeys = null;
        if (colKeys == null) {
            colKeys = new String[res.getSchema().getFields().size()];
            for (int i = 0; i < res.getSchema().getFields().size(); i++) {
                colKeys[i] = res.getSchema().getFields().get(i).getName();
            }
        }
        for (TableRow row : res.getRows() != null ? res.getRows() : Collections.<TableRow>emptyList()) {
            if (recordLimit > 0 && (recordLimit > 0 ? rowsSent >= recordLimit : false)) {
                return 1;
            }
            List<Object> obj = new ArrayList<>();
            int i = 0;
            for (TableCell field : row.getF()) {
                String aliasKey;
                if ("pipeline".equalsIgnoreCase(executedFrom)) {
                    aliasKey = tranMeta != null && tranMeta.get(colKeys[i]) != null && StringUtils.isNotBlank(tranMeta.get(colKeys[i]).getKey()) ? tranMeta.get(colKeys[i]).getKey() : colKeys[i];
                    if (colRequested.size() == 0 || (colRequested.size() > 0 && colRequested.contains(aliasKey))) {
                        if (tranMeta != null && tranMeta.get(aliasKey) != null && (tranMeta.get(aliasKey).getType().equalsIgnoreCase("date") || tranMeta.get(aliasKey).getType().equalsIgnoreCase("timestamp")) && tranMeta.get(aliasKey).getCtype() != null && StringUtils.isNotBlank(tranMeta.get(aliasKey).getCtype())) {
                            obj.add(DataCommonUtility.changeDateFormat(Data.isNull(field.getV()) ? null : field.getV().toString(), tranMeta.get(aliasKey).getCtype(), deptCode,traceid));
                        } else if (tranMeta != null && tranMeta.get(aliasKey) != null && tranMeta.get(aliasKey).getType().equalsIgnoreCase("string") && tranMeta.get(aliasKey).getCtype() != null && StringUtils.isNotBlank(tranMeta.get(aliasKey).getCtype())) {
                            obj.add(DataCommonUtility.changeStringFormat(Data.isNull(field.getV()) ? null : field.getV().toString(), tranMeta.get(aliasKey).getCtype(), deptCode,traceid));
                        } else
                            obj.add(Data.isNull(field.getV()) ? null : field.getV());
                    }
                } else {
                    aliasKey = tranMeta != null && tranMeta.get(colKeys[i]) != null && StringUtils.isNotBlank(tranMeta.get(colKeys[i]).getAlias()) ? tranMeta.get(colKeys[i]).getAlias() : colKeys[i];
                    if (colRequested.size() == 0 || (colRequested.size() > 0 && colRequested.contains(aliasKey)))
                        obj.add(Data.isNull(field.getV()) ? null : field.getV());
                }
                i++;
            }
            rowsSent++;
            buf.accept(obj);
        }
        return 0;
    } catch (Exception e) {
        AuditLoggerUtil.log(6,2,BigQueryUtils.class,e.getMessage(),traceid,deptCode,e);
        buf.accept("STOP");
        return -1;
    }
    }

    /**
     * Checks that the value parses as a BigDecimal and returns the trimmed original text, not the
     * parsed form. For example, " 12.50 " gives "12.50", while "abc" throws NumberFormatException,
     * which replacePlaceholders catches before sending "STOP". A null value throws as well.
     */
    private static String toNumericLiteral(Object value) {
        String text = value.toString().trim();
        new BigDecimal(text);
        return text;
    }

    /**
     * With an empty paramMap, each {{name}} is replaced by a default: "0" for integer and
     * decimal-like parameter types and "null" otherwise. A placeholder with no matching parameter
     * definition throws at m.getParaDataType(). With a non-empty map, only the names in the map
     * are replaced, and other placeholders stay in the query. Any failure sends "STOP" and returns
     * null.
     */
    private static String replacePlaceholders(String query, Map<String, Object> paramMap, List<DatasetDetails.Parameters> parameters, String traceid, String deptCode, Consumer<Object> consumer) {
        try {
        String placeholder, replacement;
        if (paramMap.size() == 0) {
            Pattern p = Pattern.compile("\\{\\{(.*?)}}");
            Matcher m1 = p.matcher(query);
            while (m1.find()) {
                if (!paramMap.containsKey(m1.group(1))) {
                    final String str = m1.group(1);
                    // The parameter definition is matched by name without regard to case, but the
                    // replaceAll that follows matches the placeholder text exactly, including
                    // case.
                    DatasetDetails.Parameters m = parameters.stream().filter(g -> g.getName().equalsIgnoreCase(str)).findFirst().orElse(null);
                    placeholder = "{{" + m1.group(1) + "}}";
                    if (m.getParaDataType() != null && m.getParaDataType().equalsIgnoreCase("Types.INTEGER"))
                        replacement = "0";
                    else if (
                            m.getParaDataType() != null && (m.getParaDataType().equalsIgnoreCase("Types.DECIMAL") || m.getParaDataType().equalsIgnoreCase("Types.DOUBLE") ||
                                    m.getParaDataType().equalsIgnoreCase("Types.NUMERIC") ||
                                    m.getParaDataType().equalsIgnoreCase("Types.FLOAT"))
                    )
                        replacement = "0";
                    else
                        replacement = "null";
                    query = query.replaceAll("\\{\\{(" + m1.group(1) + ")}}", replacement);
                }
            }
        } else {
            // Each map entry is replaced everywhere it occurs. Its name is placed straight into
            // the regex, so the name is read as regex syntax.
            for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                placeholder = "{{" + entry.getKey() + "}}";

                // List values become a comma-separated list. Integer and decimal-like types are
                // checked through toNumericLiteral. Other types keep Integer elements as they are
                // and quote everything else, so ["a'b", "c"] becomes 'a\'b', 'c'.
                if (entry.getValue() instanceof List) {
                    DatasetDetails.Parameters m = parameters.stream().filter(g -> g.getName().equalsIgnoreCase(entry.getKey())).findFirst().orElse(null);
                    if (m != null && m.getParaDataType() != null && m.getParaDataType().equalsIgnoreCase("Types.INTEGER")) {
                        List<?> values = (List<?>) entry.getValue();
                        replacement = values.stream()
                                .map(value -> toNumericLiteral(value))
                                .collect(Collectors.joining(", "));
                    } else if (
                            m != null && m.getParaDataType() != null && (m.getParaDataType().equalsIgnoreCase("Types.DECIMAL") || m.getParaDataType().equalsIgnoreCase("Types.DOUBLE") ||
                                    m.getParaDataType().equalsIgnoreCase("Types.NUMERIC") ||
                                    m.getParaDataType().equalsIgnoreCase("Types.FLOAT"))
                    ) {
                        List<?> values = (List<?>) entry.getValue();
                        replacement = values.stream()
                                .map(value -> toNumericLiteral(value))
                                .collect(Collectors.joining(", "));
                    } else {
                        List<?> values = (List<?>) entry.getValue();
                        // quoted literals escape backslashes and single quotes
                        replacement = values.stream()
                                .map(value -> value instanceof Integer ? value.toString() : "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'")
                                .collect(Collectors.joining(", "));
                    }
                } else
                    replacement = (entry.getValue() instanceof String) ? "'" + ((String) entry.getValue()).replace("\\", "\\\\").replace("'", "\\'") + "'" : entry.getValue() + "";
                // quoteReplacement makes any $ or backslash in the value literal text in
                // replaceAll rather than a group reference.
                query = query.replaceAll("\\{\\{(" + entry.getKey() + ")}}", Matcher.quoteReplacement(replacement));
            }
        }
        return query;
    } catch (Exception e) {
        AuditLoggerUtil.log(6,2,BigQueryUtils.class,e.getMessage(),traceid,deptCode,e);
        consumer.accept("STOP");
        return null;
    }
    }
}
