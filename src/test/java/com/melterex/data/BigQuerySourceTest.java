/*
 * Runs BigQuery requests end to end through the Spring context against a local BigQueryServer that
 * pages its answers, and checks rows, metadata, job-mode queries, rejected queries, parameter
 * filling, record limits, advanced scripts and the connection test. start writes a key file into
 * the temporary repository and starts the server. The dynamic property gives the client's root URL
 * as a supplier, so server.rootUrl() is read when the context resolves it rather than at
 * registration. Each test loads the sample request, points its repository at the temp directory
 * and reads one entry of the result map from Requests.run.
 */
package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aivhub.data.dao.DatasetDetails;
import com.melterex.data.jobservices.BigQueryService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.BigQueryServer;

/** The bigQuery source and its connection test, against the BigQuery stand-in in stubs/ (two rows a page). */
@SpringBootTest(classes = UnifiedlayerApplication.class)
class BigQuerySourceTest {

    /**
     * One temporary repository for the whole class; it is static because start writes the key file
     * into it once, before any test.
     */
    @TempDir
    static Path repo;
    /**
     * Started once in start and stopped once in stop; the URL property and every test use it.
     */
    static BigQueryServer server;

    @BeforeAll
    static void start() throws Exception {
        // The last argument gives two rows a page, so a three-row answer below spans two pages.
        server = new BigQueryServer(Path.of("example/bigquery"), 0, 2);
        // The key goes under demo's RESOURCES/Datasources folder in the temp repository, where
        // both the request and the connection test look up bigquery-key.json.
        server.writeKey(repo.resolve("demo/RESOURCES/Datasources/bigquery-key.json"));
    }

    @DynamicPropertySource
    static void pointTheClientAtTheStandIn(DynamicPropertyRegistry registry) {
        // Given as a supplier, so the client gets the URL of the server as started.
        registry.add("app.google.bigqueryRootUrl", () -> server.rootUrl());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * The sample request with its repository swapped for the temp directory, so the key written in
     * start is found.
     */
    private static DatasetDetails request() throws Exception {
        DatasetDetails details = Requests.read(Files.readString(Path.of("example/bigquery-request.json")));
        details.setRepoLoc(repo.toString());
        return details;
    }

    private static List<?> rows(DatasetDetails details) {
        // The first data element is the column metadata, checked by alias as id, city, amount. The
        // rest are rows whose values are strings.
        List<?> data = (List<?>) Requests.run(details).get("data");
        assertEquals(List.of("id", "city", "amount"), Requests.field(data.get(0), "alias"));
        return data.subList(1, data.size());
    }

    @Test
    void parameterRowsComeBackPageByPageAfterTheirMetadata() throws Exception {
        // Only the Porto rows come back, in id order, across the page boundary after two rows.
        assertEquals(List.of(List.of("2", "Porto", "80.25"), List.of("3", "Porto", "42.0"), List.of("5", "Porto", "60.0")), rows(request()));
    }

    @Test
    void metaFlagAnswersTheQuerysSchema() throws Exception {
        DatasetDetails details = request();
        // metaFlag asks for the query's schema instead of rows. Each entry's key and type are
        // joined to compare against the columns' declared types.
        details.setMetaFlag(true);
        List<?> meta = (List<?>) Requests.run(details).get("metaData");
        assertEquals(List.of("id INTEGER", "city STRING", "amount FLOAT"),
                meta.stream().map(m -> Requests.MAPPER.convertValue(m, Map.class)).map(m -> m.get("key") + " " + m.get("type")).toList());
    }

    @Test
    void asyncBatchSourceWithNoTypeRunsAsAJob() throws Exception {
        DatasetDetails details = request();
        DatasetDetails.Source source = details.getSources().get(0);
        // With no type and with async and batch set, the source runs as a job. The amount > 50
        // filter gives ids 1, 2 and 5, read across pages like a direct query.
        source.setType(null);
        source.setAsync(true);
        source.setBatch(true);
        source.setQuery("SELECT id, city, amount FROM shop.orders WHERE amount > 50 ORDER BY id");
        assertEquals(List.of(List.of("1", "Lisbon", "120.5"), List.of("2", "Porto", "80.25"), List.of("5", "Porto", "60.0")), rows(details));
    }

    @Test
    @Timeout(60)
    void rejectedQueryAnswersWithAnError() throws Exception {
        DatasetDetails details = request();
        details.getSources().get(0).setAsync(true);
        // The other tests only select id, city and amount from shop.orders. Here price is
        // selected, the server rejects the query, and the result carries an error key.
        details.getSources().get(0).setQuery("SELECT price FROM shop.orders");
        assertTrue(Requests.run(details).containsKey("error"));
    }

    @Test
    void connectionTestAnswersSuccessForAKeyAndFailedForAMissingKeyFile() {
        // A HashMap, so the second case can change one entry. The key type is json and the file
        // name matches the key written in start under demo's folder.
        Map<String, Object> details = new HashMap<>(Map.of("g_key_type", "json", "g_project_id", "local-project", "g_filename", "bigquery-key.json",
                "repoLoc", repo.toString(), "vdeptCode", "demo", "deptCode", "demo"));
        assertEquals("Success", new BigQueryService().testConnection(details).get("connection"));
        // Only the file name changes, so Failed comes from the missing key file alone.
        details.put("g_filename", "missing-key.json");
        assertEquals("Failed", new BigQueryService().testConnection(details).get("connection"));
    }

    @Test
    void parametersWithNoDataTypeAreFilledAsTextAndUndeclaredListsLeftOut() throws Exception {
        DatasetDetails details = request();
        // With no data type, the list parameter is filled as text, and city IN (Lisbon, Braga)
        // matches ids 1 and 4. regions has a value but the source does not declare it, so the
        // query leaves it out.
        details.getSources().get(0).getParameters().get(0).setParaDataType(null);
        details.getSources().get(0).setQuery("SELECT id, city, amount FROM shop.orders WHERE city IN ({{city}}) ORDER BY id");
        details.getParamValues().put("city", List.of("Lisbon", "Braga"));
        details.getParamValues().put("regions", List.of("north"));
        assertEquals(List.of(List.of("1", "Lisbon", "120.5"), List.of("4", "Braga", "15.0")), rows(details));

        details = request();
        details.getSources().get(0).getParameters().get(0).setParaDataType(null);
        // With paramValues cleared, the test expects {{city}} IS NULL to hold, so only id 1 comes
        // back.
        details.getSources().get(0).setQuery("SELECT id, city, amount FROM shop.orders WHERE {{city}} IS NULL AND id = 1");
        details.getParamValues().clear();
        assertEquals(List.of(List.of("1", "Lisbon", "120.5")), rows(details));
    }

    @Test
    void recordLimitHoldsAcrossPages() throws Exception {
        DatasetDetails details = request();
        // Limit 3 with two rows a page: the first page gives ids 1 and 2, the second is cut after
        // id 3, and ids 4 and 5 never appear.
        details.setRecordLimit(3);
        details.getSources().get(0).setQuery("SELECT id, city, amount FROM shop.orders ORDER BY id");
        assertEquals(List.of(List.of("1", "Lisbon", "120.5"), List.of("2", "Porto", "80.25"), List.of("3", "Porto", "42.0")), rows(details));
    }

    @Test
    void advancedScriptGivesRowsAndMetadataWithoutInputMetadata() throws Exception {
        DatasetDetails details = request();
        // Metadata is removed at both request and source level, so the advanced-script path must
        // work out the columns itself. Its rows come back as maps keyed by column, not as lists.
        details.setMetaData(null);
        details.getSources().get(0).setMetaData(null);
        details.getSources().get(0).setIsAdvanceScript(true);
        details.getSources().get(0).setDataSourceType("bigQuery");
        details.setRecordLimit(1);
        // With a record limit of 1, the sample parameter still applies, so the first row is Porto,
        // id 2.
        assertEquals(Map.of("id", "2", "city", "Porto", "amount", "80.25"), ((List<?>) Requests.run(details).get("data")).get(0));

        // The same request in metadata mode answers the keys id, city and amount.
        details.setMetaFlag(true);
        assertEquals(List.of("id", "city", "amount"), Requests.field(Requests.run(details).get("metaData"), "key"));
    }
}
