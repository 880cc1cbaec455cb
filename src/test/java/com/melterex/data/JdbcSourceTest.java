/*
 * Runs the JDBC data source end to end inside a Spring Boot context, against a PostgreSQL database
 * that holds a sales table. Most tests load the request in example/jdbc-request.json, change one
 * setting, run it through Requests.run and compare the rows it answers. Because the "data" list of
 * an answer can begin with a list of column objects, rows() drops those before turning the rest
 * into JSON. Other tests call JDBCDataSource directly for connection checks and table listings,
 * QueryUtils.createQuery for the generated SQL text, and SafeRunner.runProcess for run limits.
 */
package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.fasterxml.jackson.core.type.TypeReference;
import com.melterex.data.impl.JDBCDataSource;
import com.melterex.data.services.QueryUtils;
import com.melterex.data.services.SafeRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Booting the whole application gives the test a resolved spring.datasource.url and the DataSource
 * bean that the schema test writes through.
 */
@SpringBootTest(classes = UnifiedlayerApplication.class)
class JdbcSourceTest {

    /**
     * Expected rows of the unchanged example request: only ids 1 and 3, both North, with amounts
     * at the scale the database returns and dates as text with a zero time.
     */
    static final String NORTH = "[[1,\"North\",\"Tea\",120.50,\"2024-01-15 00:00:00\"],[3,\"North\",\"Coffee\",42.00,\"2024-02-03 00:00:00\"]]";

    /**
     * URL of the application's own database, passed to testConnection so that both connection
     * checks reach the same server.
     */
    @Value("${spring.datasource.url}")
    String url;

    /**
     * Each call parses the file again, so a test can change its copy without affecting any other
     * test; the path resolves against the working directory.
     */
    static DatasetDetails request() throws Exception {
        return Requests.read(Files.readString(Path.of("example/jdbc-request.json")));
    }

    /** The rows of an answer as JSON: the entries of "data" that are not a metadata list. */
    static String rows(Map<String, Object> result) throws Exception {
        // A cast is needed because the answer map holds plain Objects.
        List<?> data = (List<?>) result.get("data");
        // An entry counts as metadata when its first element turns into a JSON object. For
        // example, [[{"alias":"id"}],[1,"North"]] keeps only [[1,"North"]], since row cells are
        // scalars.
        return Requests.MAPPER.writeValueAsString(data.stream().filter(r -> !Requests.MAPPER.valueToTree(r).path(0).isObject()).toList());
    }

    @Test
    void queryGivesMetadataThenRowsHonoursRecordLimitAndMetaFlag() throws Exception {
        // With no flags, the first "data" entry carries the column aliases and type names, and the
        // rows follow it.
        Map<String, Object> result = Requests.run(request());
        List<?> data = (List<?>) result.get("data");
        assertEquals(List.of("id", "region", "product", "amount", "sold_on"), Requests.field(data.get(0), "alias"));
        assertEquals(List.of("Integer", "String", "String", "BigDecimal", "Date"), Requests.field(data.get(0), "type"));
        assertEquals(NORTH, rows(result));

        DatasetDetails limited = request();
        // A record limit of 1 keeps only the first of the two North rows.
        limited.setRecordLimit(1);
        assertEquals("[[1,\"North\",\"Tea\",120.50,\"2024-01-15 00:00:00\"]]", rows(Requests.run(limited)));

        DatasetDetails meta = request();
        // With the meta flag, the columns are answered under "metaData", and "data" is expected to
        // hold a single entry.
        meta.setMetaFlag(true);
        result = Requests.run(meta);
        assertEquals(List.of("id", "region", "product", "amount", "sold_on"), Requests.field(result.get("metaData"), "alias"));
        assertEquals(1, ((List<?>) result.get("data")).size());
    }

    @Test
    void listParameterFiltersWithAnInListBesideParametersTheQueryDoesNotUse() throws Exception {
        DatasetDetails details = request();
        // A list value expands to match North or East. The product value is not applied because
        // the query has no {{product}}, which is why the Coffee row still appears.
        details.setParamValues(Map.of("region", List.of("North", "East"), "product", "Tea"));
        assertEquals("[[1,\"North\",\"Tea\",120.50,\"2024-01-15 00:00:00\"],[3,\"North\",\"Coffee\",42.00,\"2024-02-03 00:00:00\"],[4,\"East\",\"Cocoa\",15.75,\"2024-02-11 00:00:00\"]]", rows(Requests.run(details)));
    }

    @Test
    void lazyLoadPagesWithTheRulesFileLimit() throws Exception {
        DatasetDetails details = request();
        details.setLazyLoad(true);
        // Limit 1 and offset 1 skip row 1 of the two default rows and leave only row 3. The paging
        // clause comes from the rules file.
        details.setLimit(1);
        details.setOffset(1);
        assertEquals("[[3,\"North\",\"Coffee\",42.00,\"2024-02-03 00:00:00\"]]", rows(Requests.run(details)));
    }

    @Test
    void tablesViewSelectsTheListedColumnsUnderTheirAliases() throws Exception {
        // A tablesView source builds its select from the tables map; amount is renamed total. No
        // region filter applies here, so all five sales rows come back.
        Map<String, Object> result = Requests.run("{\"deptCode\":\"demo\",\"dsrc\":\"src/main/resources/datasources.json\","
                + "\"tables\":{\"sales\":[{\"key\":\"id\",\"alias\":\"id\"},{\"key\":\"amount\",\"alias\":\"total\"}]},"
                + "\"sources\":[{\"name\":\"sales\",\"sourceType\":\"tablesView\",\"dataSourceType\":\"postgresql\","
                + "\"dataSource\":{\"dataSourceName\":\"dataSource\",\"dataSourceType\":\"postgresql\",\"databaseType\":\"postgresql\"}}]}");
        assertEquals(List.of("id", "total"), Requests.field(((List<?>) result.get("data")).get(0), "alias"));
        assertEquals("[[1,120.50],[2,80.25],[3,42.00],[4,15.75],[5,99.90]]", rows(result));
    }

    @Test
    void dremioSourceRunsThroughTheSourceTypeMap() throws Exception {
        DatasetDetails details = request();
        DatasetDetails.Source source = details.getSources().get(0);
        // The type has to change on both the source and its dataSource, and type is cleared,
        // before the query takes the dremio path.
        source.setDataSourceType("dremio");
        source.getDataSource().setDataSourceType("dremio");
        source.setType(null);
        source.setQuery("select id, region from sales order by id");
        // A record limit of 2 cuts the ordered rows to ids 1 and 2.
        details.setRecordLimit(2);
        assertEquals("[[1,\"North\"],[2,\"South\"]]", rows(Requests.run(details)));
    }

    @Test
    void missingTableOrUnboundValueAnswersWithTheDriversError() throws Exception {
        DatasetDetails details = request();
        // The error entry passes the driver's message on, so the missing table's name appears in
        // it.
        details.getSources().get(0).setQuery("select * from no_such_table where region = {{region}}");
        assertTrue(Requests.run(details).get("error").toString().contains("no_such_table"));

        details = request();
        // Here the region value is a list of maps. The PostgreSQL driver binds a Map as hstore,
        // and the error reports that this extension is missing.
        details.setParamValues(Map.of("region", List.of(Map.of("name", "North"))));
        assertTrue(Requests.run(details).get("error").toString().contains("No hstore extension installed"));
    }

    @Test
    void testConnectionSucceedsAndReportsAWrongPassword() {
        // The map names the driver class, URL and credentials; a HashMap is used so the password
        // can be replaced below.
        Map<String, Object> in = new HashMap<>(Map.of("deptCode", "demo", "jndi", "0", "driver_class_name", "org.postgresql.Driver",
                "url", url, "username", "unifiedlayer", "password", "unifiedlayer"));
        assertEquals("Success", new JDBCDataSource().testConnection(in).get("connection"));
        // With a wrong password the answer is "Failed", with the server's authentication message
        // under "message".
        in.put("password", "wrong");
        Map<String, Object> failed = new JDBCDataSource().testConnection(in);
        assertEquals("Failed", failed.get("connection"));
        assertTrue(failed.get("message").toString().contains("password authentication failed"));
    }

    @Test
    void dataSourceDetailsListTablesWithTheirColumns() {
        List<String> columns = List.of("id", "region", "product", "amount", "sold_on");
        // The keys of the TABLES map join the table name, "TABLE" and the schema, as in
        // sales_TABLE_public, and each maps to the column names in order.
        Map<String, Object> in = new HashMap<>(Map.of("deptCode", "demo", "name", "dataSource", "databaseType", "postgresql", "filePath", ""));
        Map<String, Object> details = new JDBCDataSource().getDataSourceDetails(in, new HashMap<>());
        assertEquals(columns, ((Map<?, ?>) details.get("TABLES")).get("sales_TABLE_public"));
        in = new HashMap<>(Map.of("deptCode", "demo", "allinfo", "true", "ext_ds", Map.of("dataSourceName", "dataSource"), "databaseType", "postgresql"));
        // The second form names the data source inside ext_ds with allinfo set, and must list the
        // same columns.
        details = new JDBCDataSource().getDataSourceDetails(in, new HashMap<>());
        assertEquals(columns, ((Map<?, ?>) details.get("TABLES")).get("sales_TABLE_public"));
    }
    /**
     * Used only to create schema objects directly, outside the request path.
     */
    @Autowired
    DataSource dataSource;

    /** Rules as a database's rules file gives them: separators, paging, a comparison and a function. */
    static String rules(Path dir) throws Exception {
        // Writes dbrules.json into the temporary directory and returns its path. The ${...}
        // placeholders are filled per database. The mssql paging puts row_num bounds in place of
        // limit/offset: with limit 10 and offset 10, the upper bound ${limit} is expected to
        // become 20.
        return Files.writeString(dir.resolve("dbrules.json"), "{\"postgresql\":{\"startsep\":\"\\\"\",\"endsep\":\"\\\"\",\"limitation\":\"limit ${limit} offset ${offset}\","
                + "\"equal\":\"${column} = ${value}\",\"upper\":\"UPPER(${column})\"},\"mssql\":{\"limitation\":\"row_num > ${offset} and row_num <= ${limit}\",\"equal\":\"${column} = ${value}\"}}").toString();
    }

    @Test
    void lazyAggregationGroupsOnThePlainColumnsJoinsTheRulesAndAppliesTheManipulation(@TempDir Path dir) throws Exception {
        DatasetDetails details = request();
        details.setDbrulePath(rules(dir));
        details.setLazyLoad(true);
        details.setLimit(10);
        // The metadata list names only the plain columns; region is the one the grouping uses.
        details.setMetaData(Requests.MAPPER.readValue("[{\"key\":\"region\",\"type\":\"String\"},{\"key\":\"amount\",\"type\":\"Decimal\"}]", new TypeReference<List<MetaData>>() {}));
        // readerForUpdating merges this JSON into the existing source, so the fields it leaves out
        // keep their values from the file.
        Requests.MAPPER.readerForUpdating(details.getSources().get(0)).readValue("{\"requiredCols\":[\"region\",\"amount\",\"id\"],"
                + "\"query\":\"select id, region, product, amount, sold_on from sales\",\"aggregation\":[{\"field\":\"amount\",\"operator\":\"sum\"},{\"field\":\"id\",\"operator\":\"count\"}],"
                + "\"criteria\":[{\"condition\":\"or\",\"rules\":[{\"field\":\"region\",\"operator\":\"equal\",\"value\":\"North\"},{\"field\":\"region\",\"operator\":\"equal\",\"value\":\"South\"}]}],"
                + "\"manipulation\":[{\"field\":\"region\",\"operator\":\"upper\",\"isgroupby\":true}]}");
        assertEquals("[[\"North\",162.50,2,\"NORTH\"],[\"South\",180.15,2,\"SOUTH\"]]", rows(Requests.run(details)));
    }

    @Test
    void mssqlLazyAggregationPagesRowsInItsWhereClauseAndNullRequestedColumnsStillBuild(@TempDir Path dir) throws Exception {
        DatasetDetails details = request();
        details.setDbrulePath(rules(dir));
        details.setLazyLoad(true);
        details.setLimit(10);
        details.setOffset(10);
        details.setMetaData(Requests.MAPPER.readValue("[{\"key\":\"region\",\"type\":\"String\"},{\"key\":\"amount\",\"type\":\"Decimal\"}]", new TypeReference<List<MetaData>>() {}));
        DatasetDetails.Source source = Requests.MAPPER.readerForUpdating(details.getSources().get(0)).readValue("{\"requiredCols\":[\"region\",\"amount\"],"
                + "\"aggregation\":[{\"field\":\"amount\",\"operator\":\"sum\"}],\"criteria\":[{\"condition\":\"and\",\"rules\":[{\"field\":\"region\",\"operator\":\"equal\",\"value\":\"North\"}]}]}");
        // Builds the mssql SQL without running it. Offset 10 and limit 10 give "row_num > 10 and
        // row_num <= 20", placed after the criteria inside the WHERE clause and before GROUP BY.
        String sql = QueryUtils.createQuery(details, source, "mssql", List.of(), new ArrayList<>(), "select * from sales", details.getMetaData(), new ArrayList<>(), "demo", false, null, "t");
        assertTrue(sql.contains(" as subquery2  where (region = 'North') and row_num > 10 and row_num <= 20 GROUP BY region "), sql);

        details.setLazyLoad(false);
        // The column list argument is null here, where the mssql call passed List.of(); the query
        // must still be built.
        assertNotNull(QueryUtils.createQuery(details, source, "postgresql", null, new ArrayList<>(), "select * from sales", details.getMetaData(), new ArrayList<>(), "demo", false, null, "t"));
    }

    @Test
    void numberParametersBindAndANameMayStartAnother() throws Exception {
        DatasetDetails details = request();
        // The name {{id}} is a prefix of {{id_to}}, so filling id must not alter the second
        // placeholder. The numbers bind as numbers and select ids 2 to 4.
        details.getSources().get(0).setQuery("select id, region from sales where id >= {{id}} and id <= {{id_to}} order by id");
        details.setParamValues(Map.of("id", 2, "id_to", 4));
        assertEquals("[[2,\"South\"],[3,\"North\"],[4,\"East\"]]", rows(Requests.run(details)));
    }

    @Test
    void columnsSharingANameAreBothReturned() throws Exception {
        DatasetDetails details = request();
        // Both selected columns carry the label id. The region filter from the request keeps ids 1
        // and 3, and each row holds both values.
        details.getSources().get(0).setQuery("select s.id, t.id from sales s join sales t on t.id = s.id where s.region in ({{region}}) order by s.id");
        assertEquals("[[1,1],[3,3]]", rows(Requests.run(details)));
    }

    @Test
    void aMemoryLimitOrAFailedWriteAnswersWithTheError(@TempDir Path dir) throws Exception {
        DatasetDetails details = request();
        // With these arguments, runProcess answers an error about exceeded memory instead of rows.
        assertTrue(new SafeRunner().runProcess(details, "demo", "t", 0.0, 2, 4).get("error").toString().contains("Memory usage exceeded"));

        details = request();
        details.getSources().get(0).setDataSourceType("dremio");
        details.getSources().get(0).getDataSource().setDataSourceType("dremio");
        details.getSources().get(0).setType(null);
        details.getSources().get(0).setQuery("select id, region from sales order by id");
        // The same limit holds for a source on the dremio path.
        assertTrue(new SafeRunner().runProcess(details, "demo", "t", 0.0, 2, 4).get("error").toString().contains("Memory usage exceeded"));

        details = request();
        // When a CDS file is being written, a failing query's message appears under "data" instead
        // of "error".
        details.setMakeCDS(true);
        details.setOutputPath(dir.resolve("sales.cds").toString());
        details.getSources().get(0).setQuery("select * from no_such_table");
        assertTrue(Requests.run(details).get("data").toString().contains("no_such_table"));
    }

    @Test
    void allTablesListEachTableWithItsOwnSchemasColumns() throws Exception {
        try (Connection con = dataSource.getConnection()) {
            // IF NOT EXISTS lets the test run again against the same database.
            con.createStatement().execute("CREATE SCHEMA IF NOT EXISTS jdbc_source_test");
            con.createStatement().execute("CREATE TABLE IF NOT EXISTS public.jdbc_source_twin (a integer)");
            con.createStatement().execute("CREATE TABLE IF NOT EXISTS jdbc_source_test.jdbc_source_twin (b integer)");
        }
        Map<String, Object> in = new HashMap<>(Map.of("deptCode", "demo", "allinfo", "true", "ext_ds", Map.of("dataSourceName", "dataSource"), "databaseType", "postgresql"));
        Map<?, ?> tables = (Map<?, ?>) new JDBCDataSource().getDataSourceDetails(in, new HashMap<>()).get("TABLES");
        // Tables that share a name in two schemas keep separate entries, each with only its own
        // schema's column.
        assertEquals(List.of("a"), tables.get("jdbc_source_twin_TABLE_public"));
        assertEquals(List.of("b"), tables.get("jdbc_source_twin_TABLE_jdbc_source_test"));
    }
}
