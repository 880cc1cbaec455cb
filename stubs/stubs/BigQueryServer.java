/*
 * Local stand-in for Google BigQuery's v2 REST API, with a plain stand-in for Google's sign-in
 * (token) endpoint, so the bigQuery source and its connection test run without Google.
 *
 * It answers only the calls the project makes: jobs.query, jobs.getQueryResults, jobs.insert and
 * jobs.get. Each query runs for real in DuckDB over the tables loaded at start from CSV files laid
 * out as <folder>/<dataset>/<table>.csv and named dataset.table; the answers take BigQuery's JSON
 * shape (a schema, rows of f/v cells with every value as text, a page token while rows remain).
 * The token endpoint is plain: any JWT-bearer assertion gets a fresh access token, and no key or
 * signature is checked; the API asks only for a Bearer token.
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public class BigQueryServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    /** GoogleSQL text in '…' or "…" with backslash escapes, or a name in `…`. */
    private static final Pattern QUOTED = Pattern.compile("'((?:\\\\.|[^'\\\\])*)'|\"((?:\\\\.|[^\"\\\\])*)\"|`([^`]*)`");

    private final Connection duckdb;
    private final int pageSize;
    private final HttpServer server;
    private final Map<String, Map<String, Object>> jobs = new ConcurrentHashMap<>();
    private final Map<String, Result> results = new ConcurrentHashMap<>();

    /** A finished query: its schema fields and rows, or the error that stopped it. */
    private record Result(List<Map<String, Object>> fields, List<Map<String, Object>> rows, Map<String, Object> error) {
    }

    /** Loads the tables under the folder and listens on 127.0.0.1 (port 0 takes a free one). */
    public BigQueryServer(Path tables, int port, int pageSize) throws Exception {
        this.pageSize = pageSize;
        duckdb = DriverManager.getConnection("jdbc:duckdb:");
        try (Stream<Path> files = Files.walk(tables)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".csv"))::iterator) {
                String table = "\"" + file.getParent().getFileName() + "\".\"" + file.getFileName().toString().replace(".csv", "") + "\"";
                duckdb.createStatement().execute("CREATE SCHEMA IF NOT EXISTS \"" + file.getParent().getFileName() + "\"");
                try (PreparedStatement load = duckdb.prepareStatement("CREATE TABLE " + table + " AS SELECT * FROM read_csv_auto(?)")) {
                    load.setString(1, file.toString());
                    load.execute();
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() throws SQLException {
        server.stop(0);
        duckdb.close();
    }

    /**
     * Writes a service-account key file with a fresh RSA key whose token_uri is this stand-in's
     * token endpoint.
     */
    public void writeKey(Path file) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Map<String, Object> key = new LinkedHashMap<>();
        key.put("type", "service_account");
        key.put("project_id", "local-project");
        key.put("private_key_id", UUID.randomUUID().toString());
        key.put("private_key", "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        key.put("client_email", "reader@local-project.iam.gserviceaccount.com");
        key.put("client_id", "1");
        key.put("token_uri", rootUrl() + "token");
        Files.createDirectories(file.getParent());
        JSON.writeValue(file.toFile(), key);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestURI().getPath().equals("/token")) {
                token(exchange);
            } else if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("Bearer ")) {
                StubHttp.reply(exchange, 401, error(401, "authError", "Request is missing a valid access token."));
            } else {
                bigquery(exchange);
            }
        } catch (Exception e) {
            StubHttp.reply(exchange, 400, error(400, "invalid", String.valueOf(e.getMessage())));
        }
    }

    /** The JWT-bearer grant: any assertion gets a fresh access token; neither key nor signature is checked. */
    private void token(HttpExchange exchange) throws IOException {
        if (!StubHttp.params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).containsKey("assertion")) {
            StubHttp.reply(exchange, 400, Map.of("error", "invalid_grant"));
            return;
        }
        StubHttp.reply(exchange, 200, Map.of("access_token", "stub-access-" + UUID.randomUUID(), "token_type", "Bearer", "expires_in", 3600));
    }

    /** /bigquery/v2/projects/{projectId}/queries[/{jobId}] and /bigquery/v2/projects/{projectId}/jobs[/{jobId}]. */
    private void bigquery(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getPath().split("/");
        boolean queries = path[5].equals("queries");
        if (path.length == 6) {
            // The client gzips the bodies it sends.
            boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            Map<String, Object> body = JSON.readValue(gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody(), Map.class);
            Map<String, Object> config = queries ? body : (Map<String, Object>) ((Map<String, Object>) body.get("configuration")).get("query");
            String jobId = "job_" + UUID.randomUUID().toString().replace("-", "");
            Result result = run((String) config.get("query"));
            results.put(jobId, result);
            Map<String, Object> jobReference = Map.of("projectId", path[4], "jobId", jobId, "location", "US");
            Map<String, Object> status = new LinkedHashMap<>(Map.of("state", "DONE"));
            if (result.error() != null) {
                status.put("errorResult", result.error());
                status.put("errors", List.of(result.error()));
            }
            jobs.put(jobId, Map.of("kind", "bigquery#job", "id", path[4] + ":US." + jobId, "jobReference", jobReference,
                    "configuration", Map.of("jobType", "QUERY", "query", config), "status", status));
            if (!queries) {
                StubHttp.reply(exchange, 200, jobs.get(jobId));
            } else if (result.error() != null) {
                StubHttp.reply(exchange, 400, error(400, "invalidQuery", (String) result.error().get("message")));
            } else {
                StubHttp.reply(exchange, 200, page("bigquery#queryResponse", jobId, 0));
            }
        } else if (!jobs.containsKey(path[6])) {
            StubHttp.reply(exchange, 404, error(404, "notFound", "Not found: Job " + path[4] + ":" + path[6]));
        } else if (!queries) {
            StubHttp.reply(exchange, 200, jobs.get(path[6]));
        } else if (results.get(path[6]).error() != null) {
            StubHttp.reply(exchange, 400, error(400, "invalidQuery", (String) results.get(path[6]).error().get("message")));
        } else {
            StubHttp.reply(exchange, 200, page("bigquery#getQueryResultsResponse", path[6],
                    Integer.parseInt(StubHttp.params(exchange.getRequestURI().getRawQuery()).getOrDefault("pageToken", "0"))));
        }
    }

    /** One page of a job's rows from the given offset; the page token is the offset of the next page. */
    private Map<String, Object> page(String kind, String jobId, int start) {
        Result result = results.get(jobId);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("kind", kind);
        page.put("jobReference", jobs.get(jobId).get("jobReference"));
        page.put("schema", Map.of("fields", result.fields()));
        page.put("totalRows", String.valueOf(result.rows().size()));
        int end = Math.min(result.rows().size(), start + pageSize);
        if (end > start) {
            page.put("rows", result.rows().subList(start, end));
        }
        if (end < result.rows().size()) {
            page.put("pageToken", String.valueOf(end));
        }
        page.put("jobComplete", true);
        return page;
    }

    private Result run(String sql) {
        try (Statement statement = duckdb.createStatement(); ResultSet rs = statement.executeQuery(toDuckDb(sql))) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> fields = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                fields.add(Map.of("name", md.getColumnLabel(i), "type", typeOf(md.getColumnType(i)), "mode", "NULLABLE"));
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                List<Map<String, Object>> cells = new ArrayList<>();
                for (int i = 1; i <= fields.size(); i++) {
                    cells.add(Collections.singletonMap("v", rs.getString(i)));
                }
                rows.add(Map.of("f", cells));
            }
            return new Result(fields, rows, null);
        } catch (SQLException e) {
            return new Result(null, null, Map.of("reason", "invalidQuery", "location", "query", "message", String.valueOf(e.getMessage())));
        }
    }

    /** GoogleSQL quotes text in '…' or "…" with backslash escapes and names in `…`; DuckDB quotes text in '…' and names in "…". */
    private static String toDuckDb(String sql) {
        Matcher m = QUOTED.matcher(sql);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String text = m.group(3) != null ? m.group(3).replace("\"", "\"\"")
                    : (m.group(1) != null ? m.group(1) : m.group(2)).replaceAll("\\\\(.)", "$1").replace("'", "''");
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(3) != null ? "\"" + text + "\"" : "'" + text + "'"));
        }
        return m.appendTail(out).toString();
    }

    private static String typeOf(int sqlType) {
        return switch (sqlType) {
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT -> "INTEGER";
            case Types.REAL, Types.FLOAT, Types.DOUBLE -> "FLOAT";
            case Types.DECIMAL, Types.NUMERIC -> "NUMERIC";
            case Types.BOOLEAN -> "BOOLEAN";
            case Types.DATE -> "DATE";
            default -> "STRING";
        };
    }

    private static Map<String, Object> error(int code, String reason, String message) {
        return Map.of("error", Map.of("code", code, "message", message, "errors", List.of(Map.of("reason", reason, "message", message))));
    }

    /** Args: the tables folder, the port, and the path of a key file to write for the example. */
    public static void main(String[] args) throws Exception {
        BigQueryServer server = new BigQueryServer(Path.of(args[0]), Integer.parseInt(args[1]), 1000);
        server.writeKey(Path.of(args[2]));
        System.out.println("BigQuery stand-in at " + server.rootUrl() + ", key written to " + args[2]);
    }
}
