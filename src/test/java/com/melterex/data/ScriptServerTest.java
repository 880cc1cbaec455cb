/*
 * Runs the example script request against a local ScriptServer, pointing each request's file path
 * at a parquet file in a temporary directory. start writes rows.parquet with DuckDB and starts the
 * server once for the class, stop shuts it down after all tests, and request rebuilds the example
 * request for a given server URL and file name. The tests check paged data, metadata mode, errors
 * from an unreachable server or a missing file, file names outside Latin-1 and a source with no
 * type.
 */
package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aivhub.data.dao.DatasetDetails;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;

import stubs.ScriptServer;

@SpringBootTest(classes = UnifiedlayerApplication.class)
class ScriptServerTest {
    /**
     * Expected rows, one per row that start writes, compared as whole maps, so key names and value
     * types must both match.
     */
    static final Map<String, Object> LISBON = Map.of("id", 1, "city", "Lisbon", "sales", 120.5);
    static final Map<String, Object> PORTO = Map.of("id", 2, "city", "Porto", "sales", 80.25);
    static final Map<String, Object> BRAGA = Map.of("id", 3, "city", "Braga", "sales", 42.0);

    @TempDir
    static Path dir;
    static ScriptServer server;

    @BeforeAll
    static void start() throws Exception {
        // The in-memory DuckDB connection only runs the COPY and is closed before any test starts.
        try (Connection conn = DriverManager.getConnection("jdbc:duckdb:")) {
            conn.createStatement().execute("COPY (SELECT * FROM (VALUES (1, 'Lisbon', 120.5), (2, 'Porto', 80.25), (3, 'Braga', 42.0)) t(id, city, sales)) TO '"
                    + dir.resolve("rows.parquet") + "' (FORMAT PARQUET)");
        }
        server = ScriptServer.start(0);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** The example request, pointed at the stand-in and the test's parquet file. */
    static DatasetDetails request(String serverurl, String file) throws Exception {
        // Read again from disk on each call, so changes made through setters in one test do not
        // carry into another.
        DatasetDetails details = Requests.read(Files.readString(Path.of("example/script-request.json")));
        details.setServerurl(serverurl);
        details.getSources().get(0).setFilePath(dir.resolve(file).toString());
        return details;
    }

    @Test
    void rowsComeBackUnderTheLimitAfterTheirMetadata() throws Exception {
        Map<String, Object> result = Requests.run(request(server.url(), "rows.parquet"));

        // data[0] holds the metadata, with aliases id, city and sales, and data[1] holds the rows
        // as maps; only the first two rows come back, under the request's limit.
        List<?> data = (List<?>) result.get("data");
        assertEquals("sjson", result.get("format"));
        List<?> meta = (List<?>) data.get(0);
        assertEquals(List.of("id", "city", "sales"), Requests.field(meta, "alias"));
        assertEquals(List.of(LISBON, PORTO), data.get(1));

        DatasetDetails offset = request(server.url(), "rows.parquet");
        // Offset 1 skips Lisbon, so the same two-row window starts at Porto and ends at Braga.
        offset.setOffset(1);
        assertEquals(List.of(PORTO, BRAGA), ((List<?>) Requests.run(offset).get("data")).get(1));
    }

    @Test
    void metadataModeHandsTheAnswerOnAsMetaData() throws Exception {
        DatasetDetails details = request(server.url(), "rows.parquet");
        details.setMetaFlag(true);
        // With metaFlag and limit 1, the single row of the answer is returned under metaData
        // instead of data.
        details.setLimit(1);

        assertEquals(List.of(LISBON), Requests.run(details).get("metaData"));
    }

    @Test
    void failuresComeBackAsError() throws Exception {
        // a stopped stand-in's port no longer listens
        ScriptServer s = ScriptServer.start(0);
        // The URL is read before stop, so the request targets a port nothing listens on.
        String closed = s.url();
        s.stop();

        assertTrue(Requests.run(request(closed, "rows.parquet")).containsKey("error"));
        // For a missing file, the error message must name that file.
        assertTrue(Requests.run(request(server.url(), "missing.parquet")).get("error").toString().contains("missing.parquet"));
    }

    @Test
    void aFilePathOutsideLatin1ReachesTheServerIntact() throws Exception {
        // A copy of rows.parquet under a name with non-Latin-1 characters, which both the data run
        // and the metadata run must read.
        Files.copy(dir.resolve("rows.parquet"), dir.resolve("Łódź.parquet"));
        assertEquals(List.of(LISBON, PORTO), ((List<?>) Requests.run(request(server.url(), "Łódź.parquet")).get("data")).get(1));

        DatasetDetails details = request(server.url(), "Łódź.parquet");
        details.setMetaFlag(true);
        details.setLimit(1);
        assertEquals(List.of(LISBON), Requests.run(details).get("metaData"));
    }

    @Test
    void aSourceWithoutATypeStillGetsItsRows() throws Exception {
        DatasetDetails details = request(server.url(), "rows.parquet");
        // Clearing the source's type must not stop its rows from coming back.
        details.getSources().get(0).setType(null);
        assertEquals(List.of(LISBON, PORTO), ((List<?>) Requests.run(details).get("data")).get(1));
    }
}
