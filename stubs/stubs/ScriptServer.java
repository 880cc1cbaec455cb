/*
 * Local stand-in for the script server that ServerScriptServices posts to (DatasetDetails.serverurl).
 * It runs no script: it reads the parquet file named by "file_path" with DuckDB and answers with its
 * rows, one JSON object per row keyed by column name, under "limit" and "offset". A failure is
 * answered with {"error": message}.
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScriptServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final HttpServer server;

    private ScriptServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free port. */
    public static ScriptServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ScriptServer::answer);
        server.start();
        return new ScriptServer(server);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("script server stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8765).url());
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try {
            StubHttp.reply(exchange, 200, rows(MAPPER.readValue(exchange.getRequestBody(), Map.class)));
        } catch (Exception e) {
            StubHttp.reply(exchange, 500, Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    private static List<Map<String, Object>> rows(Map<String, Object> body) throws Exception {
        boolean limited = body.get("limit") != null;
        try (Connection conn = DriverManager.getConnection("jdbc:duckdb:");
             PreparedStatement st = conn.prepareStatement("SELECT * FROM read_parquet(?)" + (limited ? " LIMIT ?" : "") + " OFFSET ?")) {
            int i = 1;
            st.setString(i++, (String) body.get("file_path"));
            if (limited) {
                st.setInt(i++, ((Number) body.get("limit")).intValue());
            }
            st.setInt(i, body.get("offset") != null ? ((Number) body.get("offset")).intValue() : 0);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        Object value = rs.getObject(c);
                        row.put(rs.getMetaData().getColumnLabel(c), value instanceof TemporalAccessor || value instanceof java.util.Date ? value.toString() : value);
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }
}
