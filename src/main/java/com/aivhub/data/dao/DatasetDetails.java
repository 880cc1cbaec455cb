/*
 * Holds a dataset request as plain Jackson beans: one top-level object plus nested types for
 * sources, joins, aggregations, filter criteria, parameters, connection details and grouping.
 * RunRequest fills it with ObjectMapper.readValue from a JSON file and then passes it to
 * SafeRunner.runProcess, along with its own deptCode and traceid as separate arguments.
 * CommonDatasource readers receive a request together with a Source. Every class here ignores JSON
 * keys it does not know, so extra keys are dropped instead of failing the read. Each getter
 * returns the stored list or map itself, so a caller that changes it changes this object.
 */
package com.aivhub.data.dao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A dataset request as its caller sends it in JSON: the sources to read, how to join, filter and
 * aggregate them, and where the output goes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatasetDetails implements Serializable {
    /**
     * Request-level aggregations. This is null when the JSON omits it, unlike criteria and
     * metaData, which start as empty lists.
     */
    private List<Aggregation> aggregation;
    private Map<String, Object> batchindex;
    /**
     * Starts at 1000 when the JSON has no batchSize key. The field is a primitive int, so with
     * Jackson's default settings an explicit JSON null is read as 0, not as 1000.
     */
    private int batchSize = 1000;
    /**
     * Starts as an empty ArrayList, so an omitted criteria key reads as no rules rather than null.
     * A JSON null still reaches the setter and replaces the list with null.
     */
    private List<Criteria> criteria = new ArrayList<>();
    private String dbrulePath;
    /**
     * RunRequest reads this value and the traceid back out and passes them to runProcess beside
     * the request itself. Both are therefore only as set as the JSON made them.
     */
    private String deptCode;
    private String dsrc;
    private String dump_loc;
    private String executedFrom;
    private String fetchType;
    private GroupBy groupBy;
    private boolean isfront;
    private List<Join> joins;
    private boolean lazyLoad;
    /**
     * Starts at -1, so an omitted limit reads as -1 and is distinct from an explicit 0.
     * recordLimit has the same default.
     */
    private int limit = -1;
    private boolean makeCDS;
    private boolean makeParquet;
    /**
     * Starts as an empty HashMap, so code can put entries into it at once without creating one
     * first. The setter can replace it, including with null.
     */
    private Map<String, Object> mergeMetaData = new HashMap<>();
    /**
     * Column metadata, empty by default. DataCommonUtility.getTransformedMetaData indexes a list
     * like this one by key, and when two entries share a key the later one wins.
     */
    private List<MetaData> metaData = new ArrayList<>();
    private boolean metaFlag;
    /**
     * A primitive with no initializer, so it is 0 when the request omits it.
     */
    private int offset;
    private String opPathName;
    private String output_format;
    private String outputPath;
    private String owner;
    /**
     * The values are whatever Jackson built from the JSON: String, Integer or Long, Double,
     * Boolean, a map, a list, or null. DataCommonUtility.getConvertedValueType can turn such a
     * value into the Java type of a SQL type name, converting a list element by element.
     */
    private Map<String, Object> paramValues;
    private Map<String, List<String>> queryColumn;
    private int recordLimit = -1;
    private String repoLoc;
    private String serverurl;
    private boolean simpleDS;
    /**
     * Null, not an empty list, when the request has no sources key.
     */
    private List<Source> sources;
    private Map<String, Object> tables;
    private String traceid;
    private String userName;

    /**
     * Every accessor here stores and returns the given reference with no copy and no check. Their
     * get, set and is names also set the JSON key that Jackson binds to each property.
     */
    public List<Aggregation> getAggregation() { return aggregation; }
    public void setAggregation(List<Aggregation> aggregation) { this.aggregation = aggregation; }
    public Map<String, Object> getBatchindex() { return batchindex; }
    public void setBatchindex(Map<String, Object> batchindex) { this.batchindex = batchindex; }
    public int getBatchSize() { return batchSize; }
    public void setBatchSize(int batchSize) { this.batchSize = batchSize; }
    public List<Criteria> getCriteria() { return criteria; }
    public void setCriteria(List<Criteria> criteria) { this.criteria = criteria; }
    public String getDbrulePath() { return dbrulePath; }
    public void setDbrulePath(String dbrulePath) { this.dbrulePath = dbrulePath; }
    public String getDeptCode() { return deptCode; }
    public void setDeptCode(String deptCode) { this.deptCode = deptCode; }
    public String getDsrc() { return dsrc; }
    public void setDsrc(String dsrc) { this.dsrc = dsrc; }
    public String getDump_loc() { return dump_loc; }
    public void setDump_loc(String dump_loc) { this.dump_loc = dump_loc; }
    public String getExecutedFrom() { return executedFrom; }
    public void setExecutedFrom(String executedFrom) { this.executedFrom = executedFrom; }
    public String getFetchType() { return fetchType; }
    public void setFetchType(String fetchType) { this.fetchType = fetchType; }
    public GroupBy getGroupBy() { return groupBy; }
    public void setGroupBy(GroupBy groupBy) { this.groupBy = groupBy; }
    /**
     * Jackson strips the "is" from isIsfront and the "set" from setIsfront and lowercases the
     * first letter. Both therefore bind to the JSON key isfront.
     */
    public boolean isIsfront() { return isfront; }
    public void setIsfront(boolean isfront) { this.isfront = isfront; }
    public List<Join> getJoins() { return joins; }
    public void setJoins(List<Join> joins) { this.joins = joins; }
    public boolean isLazyLoad() { return lazyLoad; }
    public void setLazyLoad(boolean lazyLoad) { this.lazyLoad = lazyLoad; }
    public int getLimit() { return limit; }
    public void setLimit(int limit) { this.limit = limit; }
    public boolean isMakeCDS() { return makeCDS; }
    public void setMakeCDS(boolean makeCDS) { this.makeCDS = makeCDS; }
    public boolean isMakeParquet() { return makeParquet; }
    public void setMakeParquet(boolean makeParquet) { this.makeParquet = makeParquet; }
    public Map<String, Object> getMergeMetaData() { return mergeMetaData; }
    public void setMergeMetaData(Map<String, Object> mergeMetaData) { this.mergeMetaData = mergeMetaData; }
    public List<MetaData> getMetaData() { return metaData; }
    public void setMetaData(List<MetaData> metaData) { this.metaData = metaData; }
    public boolean isMetaFlag() { return metaFlag; }
    public void setMetaFlag(boolean metaFlag) { this.metaFlag = metaFlag; }
    public int getOffset() { return offset; }
    public void setOffset(int offset) { this.offset = offset; }
    public String getOpPathName() { return opPathName; }
    public void setOpPathName(String opPathName) { this.opPathName = opPathName; }
    /**
     * Jackson keeps the underscore in getDump_loc and getOutput_format, so those JSON keys are
     * dump_loc and output_format.
     */
    public String getOutput_format() { return output_format; }
    public void setOutput_format(String output_format) { this.output_format = output_format; }
    public String getOutputPath() { return outputPath; }
    public void setOutputPath(String outputPath) { this.outputPath = outputPath; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public Map<String, Object> getParamValues() { return paramValues; }
    public void setParamValues(Map<String, Object> paramValues) { this.paramValues = paramValues; }
    public Map<String, List<String>> getQueryColumn() { return queryColumn; }
    public void setQueryColumn(Map<String, List<String>> queryColumn) { this.queryColumn = queryColumn; }
    public int getRecordLimit() { return recordLimit; }
    public void setRecordLimit(int recordLimit) { this.recordLimit = recordLimit; }
    public String getRepoLoc() { return repoLoc; }
    public void setRepoLoc(String repoLoc) { this.repoLoc = repoLoc; }
    public String getServerurl() { return serverurl; }
    public void setServerurl(String serverurl) { this.serverurl = serverurl; }
    public boolean isSimpleDS() { return simpleDS; }
    public void setSimpleDS(boolean simpleDS) { this.simpleDS = simpleDS; }
    public List<Source> getSources() { return sources; }
    public void setSources(List<Source> sources) { this.sources = sources; }
    public Map<String, Object> getTables() { return tables; }
    public void setTables(Map<String, Object> tables) { this.tables = tables; }
    public String getTraceid() { return traceid; }
    public void setTraceid(String traceid) { this.traceid = traceid; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    /**
     * One input of the request. headerDepth and rowNumber start at 1, sourceIndex at -1, and
     * dynamicCols and parameters as empty lists. Every other field is null, false or 0 until it is
     * set.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Source implements Serializable {
        private String advanceScriptInfo;
        /**
         * This Source's own aggregation list, separate from the request-level one. It is null when
         * omitted.
         */
        private List<Aggregation> aggregation;
        private boolean async;
        private boolean batch;
        private boolean clientScript;
        private String clientScriptInfo;
        private int colLength;
        private String columnName;
        /**
         * Unlike DatasetDetails.criteria and Join.criteria, this starts as null, not as an empty
         * list.
         */
        private List<Criteria> criteria;
        /**
         * Read from a nested JSON object into a DataSource. It stays null when the source sends no
         * dataSource key.
         */
        private DataSource dataSource;
        private String dataSourceName;
        private String dataSourceType;
        private String defaultSheetName;
        private List<String> dynamicCols = new ArrayList<>();
        private String existingFileName;
        private String filename;
        private String filePath;
        private List<String> filePaths;
        /**
         * There is a setter but no getter. Jackson therefore fills this from the request's format
         * key but writes no format key when it serializes a Source.
         */
        private String format;
        private List<Map<String, Object>> group;
        private String groupFileName;
        /**
         * Defaults to 1 when omitted. Because it is a primitive, a JSON null gives 0 instead.
         */
        private int headerDepth = 1;
        private String id;
        private boolean isAdvanceScript;
        private boolean isLightEngine;
        private List<String> joinsKey;
        private boolean legacy;
        private List<Map<String, Object>> manipulation;
        private List<MetaData> metaData;
        private String metaDataFilePath;
        private String name;
        private String newquery;
        private Map<String, Object> order;
        private boolean originalJson;
        /**
         * An empty ArrayList unless the request sends parameters. A JSON null replaces it with
         * null.
         */
        private List<Parameters> parameters = new ArrayList<>();
        private Map<String, Object> params;
        private boolean pipelinecds;
        private String query;
        private List<String> requiredCols;
        private String roles;
        private int rowNumber = 1;
        private String selectedLang;
        /**
         * Typed Object, so Jackson stores a JSON string as a String, a number as an Integer or
         * another Number, and an object as a map. Callers of getSeperator get that raw type and
         * must check it before use.
         */
        private Object seperator;
        private String sheetrange;
        private String sourceclass;
        /**
         * Starts at -1 rather than 0, so a Source that was never given an index does not look like
         * the first one.
         */
        private int sourceIndex = -1;
        private String sourceType;
        private String spreadsheetId;
        private String staticData;
        private boolean storedProc;
        /**
         * A per-source tables map, separate from DatasetDetails.tables. Setting one leaves the
         * other unchanged.
         */
        private Map<String, Object> tables;
        private String type;
        private String uName;
        private boolean useQuery;
        /**
         * A primitive long, so it is 0 when the JSON omits it or sends null.
         */
        private long waitTime;

        public String getAdvanceScriptInfo() { return advanceScriptInfo; }
        public void setAdvanceScriptInfo(String advanceScriptInfo) { this.advanceScriptInfo = advanceScriptInfo; }
        public List<Aggregation> getAggregation() { return aggregation; }
        public void setAggregation(List<Aggregation> aggregation) { this.aggregation = aggregation; }
        public boolean isAsync() { return async; }
        public void setAsync(boolean async) { this.async = async; }
        public boolean isBatch() { return batch; }
        public void setBatch(boolean batch) { this.batch = batch; }
        public boolean isClientScript() { return clientScript; }
        public void setClientScript(boolean clientScript) { this.clientScript = clientScript; }
        public String getClientScriptInfo() { return clientScriptInfo; }
        public void setClientScriptInfo(String clientScriptInfo) { this.clientScriptInfo = clientScriptInfo; }
        public int getColLength() { return colLength; }
        public void setColLength(int colLength) { this.colLength = colLength; }
        public String getColumnName() { return columnName; }
        public void setColumnName(String columnName) { this.columnName = columnName; }
        public List<Criteria> getCriteria() { return criteria; }
        public void setCriteria(List<Criteria> criteria) { this.criteria = criteria; }
        public DataSource getDataSource() { return dataSource; }
        public void setDataSource(DataSource dataSource) { this.dataSource = dataSource; }
        public String getDataSourceName() { return dataSourceName; }
        public void setDataSourceName(String dataSourceName) { this.dataSourceName = dataSourceName; }
        public String getDataSourceType() { return dataSourceType; }
        public void setDataSourceType(String dataSourceType) { this.dataSourceType = dataSourceType; }
        public String getDefaultSheetName() { return defaultSheetName; }
        public void setDefaultSheetName(String defaultSheetName) { this.defaultSheetName = defaultSheetName; }
        public List<String> getDynamicCols() { return dynamicCols; }
        public void setDynamicCols(List<String> dynamicCols) { this.dynamicCols = dynamicCols; }
        public String getExistingFileName() { return existingFileName; }
        public void setExistingFileName(String existingFileName) { this.existingFileName = existingFileName; }
        public String getFilename() { return filename; }
        public void setFilename(String filename) { this.filename = filename; }
        public String getFilePath() { return filePath; }
        public void setFilePath(String filePath) { this.filePath = filePath; }
        public List<String> getFilePaths() { return filePaths; }
        public void setFilePaths(List<String> filePaths) { this.filePaths = filePaths; }
        public List<Map<String, Object>> getGroup() { return group; }
        public void setGroup(List<Map<String, Object>> group) { this.group = group; }
        public String getGroupFileName() { return groupFileName; }
        public void setGroupFileName(String groupFileName) { this.groupFileName = groupFileName; }
        public int getHeaderDepth() { return headerDepth; }
        public void setHeaderDepth(int headerDepth) { this.headerDepth = headerDepth; }
        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        /**
         * Jackson takes isAdvanceScript from the getter getisAdvanceScript and the same name from
         * setIsAdvanceScript, after lowering the first letter. The JSON key is therefore
         * isAdvanceScript both ways.
         */
        public boolean getisAdvanceScript() { return isAdvanceScript; }
        public void setIsAdvanceScript(boolean isAdvanceScript) { this.isAdvanceScript = isAdvanceScript; }
        /**
         * isIsLightEngine and setIsLightEngine both reduce to the key isLightEngine once the
         * prefix is removed and the first letter is lowered.
         */
        public boolean isIsLightEngine() { return isLightEngine; }
        public void setIsLightEngine(boolean isLightEngine) { this.isLightEngine = isLightEngine; }
        public List<String> getJoinsKey() { return joinsKey; }
        public void setJoinsKey(List<String> joinsKey) { this.joinsKey = joinsKey; }
        public boolean isLegacy() { return legacy; }
        public void setLegacy(boolean legacy) { this.legacy = legacy; }
        public List<Map<String, Object>> getManipulation() { return manipulation; }
        public void setManipulation(List<Map<String, Object>> manipulation) { this.manipulation = manipulation; }
        public List<MetaData> getMetaData() { return metaData; }
        public void setMetaData(List<MetaData> metaData) { this.metaData = metaData; }
        public String getMetaDataFilePath() { return metaDataFilePath; }
        public void setMetaDataFilePath(String metaDataFilePath) { this.metaDataFilePath = metaDataFilePath; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getNewquery() { return newquery; }
        public void setNewquery(String newquery) { this.newquery = newquery; }
        public Map<String, Object> getOrder() { return order; }
        public void setOrder(Map<String, Object> order) { this.order = order; }
        public boolean isOriginalJson() { return originalJson; }
        public void setOriginalJson(boolean originalJson) { this.originalJson = originalJson; }
        public List<Parameters> getParameters() { return parameters; }
        public void setParameters(List<Parameters> parameters) { this.parameters = parameters; }
        public Map<String, Object> getParams() { return params; }
        public void setParams(Map<String, Object> params) { this.params = params; }
        public boolean isPipelinecds() { return pipelinecds; }
        public void setPipelinecds(boolean pipelinecds) { this.pipelinecds = pipelinecds; }
        public String getQuery() { return query; }
        public void setQuery(String query) { this.query = query; }
        public List<String> getRequiredCols() { return requiredCols; }
        public void setRequiredCols(List<String> requiredCols) { this.requiredCols = requiredCols; }
        public String getRoles() { return roles; }
        public void setRoles(String roles) { this.roles = roles; }
        public int getRowNumber() { return rowNumber; }
        public void setRowNumber(int rowNumber) { this.rowNumber = rowNumber; }
        public String getSelectedLang() { return selectedLang; }
        public void setSelectedLang(String selectedLang) { this.selectedLang = selectedLang; }
        public Object getSeperator() { return seperator; }
        public void setSeperator(Object seperator) { this.seperator = seperator; }
        public String getSheetrange() { return sheetrange; }
        public void setSheetrange(String sheetrange) { this.sheetrange = sheetrange; }
        public String getSourceclass() { return sourceclass; }
        public void setSourceclass(String sourceclass) { this.sourceclass = sourceclass; }
        public int getSourceIndex() { return sourceIndex; }
        public void setSourceIndex(int sourceIndex) { this.sourceIndex = sourceIndex; }
        public String getSourceType() { return sourceType; }
        public void setSourceType(String sourceType) { this.sourceType = sourceType; }
        public String getSpreadsheetId() { return spreadsheetId; }
        public void setSpreadsheetId(String spreadsheetId) { this.spreadsheetId = spreadsheetId; }
        public String getStaticData() { return staticData; }
        public void setStaticData(String staticData) { this.staticData = staticData; }
        public boolean isStoredProc() { return storedProc; }
        public void setStoredProc(boolean storedProc) { this.storedProc = storedProc; }
        public Map<String, Object> getTables() { return tables; }
        public void setTables(Map<String, Object> tables) { this.tables = tables; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        /**
         * Jackson keeps the lowercase u from getuName and setuName, so the JSON key is uName.
         */
        public String getuName() { return uName; }
        public void setuName(String uName) { this.uName = uName; }
        public boolean isUseQuery() { return useQuery; }
        public void setUseQuery(boolean useQuery) { this.useQuery = useQuery; }
        public long getWaitTime() { return waitTime; }
        public void setWaitTime(long waitTime) { this.waitTime = waitTime; }
        public void setFormat(String format) { this.format = format; }
    }

    /**
     * One join that names two tables, two columns and two ids. Its childJoins hold further Join
     * objects, so joins nest to any depth. childJoins and criteria start as empty lists, and the
     * other fields as null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Join implements Serializable {
        private List<Join> childJoins = new ArrayList<>();
        private String column1;
        private String column2;
        /**
         * An empty list by default, so a join sent without criteria can be iterated without a null
         * check unless the JSON sends null.
         */
        private List<Criteria> criteria = new ArrayList<>();
        private String id1;
        private String id2;
        private String join;
        private String table1;
        private String table2;

        public List<Join> getChildJoins() { return childJoins; }
        public void setChildJoins(List<Join> childJoins) { this.childJoins = childJoins; }
        public String getColumn1() { return column1; }
        public void setColumn1(String column1) { this.column1 = column1; }
        public String getColumn2() { return column2; }
        public void setColumn2(String column2) { this.column2 = column2; }
        public List<Criteria> getCriteria() { return criteria; }
        public void setCriteria(List<Criteria> criteria) { this.criteria = criteria; }
        public String getId1() { return id1; }
        public void setId1(String id1) { this.id1 = id1; }
        public String getId2() { return id2; }
        public void setId2(String id2) { this.id2 = id2; }
        public String getJoin() { return join; }
        public void setJoin(String join) { this.join = join; }
        public String getTable1() { return table1; }
        public void setTable1(String table1) { this.table1 = table1; }
        public String getTable2() { return table2; }
        public void setTable2(String table2) { this.table2 = table2; }
    }

    /**
     * An operator paired with a field and a table name. All three are kept as the text sent, with
     * no check against a fixed set of names.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Aggregation implements Serializable {
        private String field;
        private String operator;
        private String tableName;

        public String getField() { return field; }
        public void setField(String field) { this.field = field; }
        public String getOperator() { return operator; }
        public void setOperator(String operator) { this.operator = operator; }
        public String getTableName() { return tableName; }
        public void setTableName(String tableName) { this.tableName = tableName; }
    }

    /**
     * A condition string with a list of Rules. The list is null when the JSON omits rules.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Criteria implements Serializable {
        private String condition;
        private List<Rules> rules;

        public String getCondition() { return condition; }
        public void setCondition(String condition) { this.condition = condition; }
        public List<Rules> getRules() { return rules; }
        public void setRules(List<Rules> rules) { this.rules = rules; }
    }

    /**
     * A filter rule that can hold its own rules list, so criteria form a tree of any depth. Any
     * code walking it has to recurse through rules until it reaches a null or empty list.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Rules implements Serializable {
        private String condition;
        private String ctype;
        private String field;
        private String operator;
        private List<Rules> rules;
        private String type;
        /**
         * value and value1 are Object, so each holds whatever Jackson built from the JSON: a
         * String, Number, Boolean, map, list or null. ctype and type stay plain text.
         */
        private Object value;
        private Object value1;
        /**
         * False unless the rule sends withField as true. As a primitive boolean, a JSON null also
         * reads as false.
         */
        private boolean withField;

        public String getCondition() { return condition; }
        public void setCondition(String condition) { this.condition = condition; }
        public String getCtype() { return ctype; }
        public void setCtype(String ctype) { this.ctype = ctype; }
        public String getField() { return field; }
        public void setField(String field) { this.field = field; }
        public String getOperator() { return operator; }
        public void setOperator(String operator) { this.operator = operator; }
        public List<Rules> getRules() { return rules; }
        public void setRules(List<Rules> rules) { this.rules = rules; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public Object getValue() { return value; }
        public void setValue(Object value) { this.value = value; }
        public Object getValue1() { return value1; }
        public void setValue1(Object value1) { this.value1 = value1; }
        public boolean isWithField() { return withField; }
        public void setWithField(boolean withField) { this.withField = withField; }
    }

    /**
     * Describes one parameter. defaultValue is kept as text whatever dataType names, so converting
     * it is left to its user. For example, getConvertedValueType with "INTEGER" would turn "42"
     * into 42.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Parameters implements Serializable {
        private String dataType;
        private String defaultValue;
        private String name;
        private String paraDataType;
        private String paraType;
        private String procedureType;
        private String type;

        public String getDataType() { return dataType; }
        public void setDataType(String dataType) { this.dataType = dataType; }
        public String getDefaultValue() { return defaultValue; }
        public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getParaDataType() { return paraDataType; }
        public void setParaDataType(String paraDataType) { this.paraDataType = paraDataType; }
        public String getParaType() { return paraType; }
        public void setParaType(String paraType) { this.paraType = paraType; }
        public String getProcedureType() { return procedureType; }
        public void setProcedureType(String procedureType) { this.procedureType = procedureType; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
    }

    /**
     * Connection naming data for a source. The g_ accessors keep their underscore, so the JSON
     * keys are g_filename, g_key_type, g_project_id and g_service_account_id.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DataSource implements Serializable {
        private String databaseType;
        private String dataSourceName;
        private String dataSourceType;
        private String g_filename;
        private String g_key_type;
        private String g_project_id;
        private String g_service_account_id;
        private String name;
        private String userName;

        public String getDatabaseType() { return databaseType; }
        public void setDatabaseType(String databaseType) { this.databaseType = databaseType; }
        public String getDataSourceName() { return dataSourceName; }
        public void setDataSourceName(String dataSourceName) { this.dataSourceName = dataSourceName; }
        public String getDataSourceType() { return dataSourceType; }
        public void setDataSourceType(String dataSourceType) { this.dataSourceType = dataSourceType; }
        public String getG_filename() { return g_filename; }
        public void setG_filename(String g_filename) { this.g_filename = g_filename; }
        public String getG_key_type() { return g_key_type; }
        public void setG_key_type(String g_key_type) { this.g_key_type = g_key_type; }
        public String getG_project_id() { return g_project_id; }
        public void setG_project_id(String g_project_id) { this.g_project_id = g_project_id; }
        public String getG_service_account_id() { return g_service_account_id; }
        public void setG_service_account_id(String g_service_account_id) { this.g_service_account_id = g_service_account_id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getUserName() { return userName; }
        public void setUserName(String userName) { this.userName = userName; }
    }

    /**
     * Jackson reads each Set as a HashSet. Duplicate names in the JSON array therefore collapse to
     * one, and the order they were sent in is not kept.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GroupBy implements Serializable {
        private Set<String> fields;
        private Set<String> fields1;

        public Set<String> getFields() { return fields; }
        public void setFields(Set<String> fields) { this.fields = fields; }
        public Set<String> getFields1() { return fields1; }
        public void setFields1(Set<String> fields1) { this.fields1 = fields1; }
    }
}
