/*
 * Local stand-in for the Google Sheets v4 and Drive v3 APIs, with only the calls the project makes:
 * spreadsheets.get and spreadsheets.values.get (rows only) under /v4/spreadsheets/, and files.list
 * under /drive/v3/files (100 files a page, as Drive does, or as many as start is given). Each
 * spreadsheet is a JSON file named {id}.json in one folder:
 * {"name": "...", "sheets": {"Tab": [[cell, ...], ...], ...}}; every file there is a spreadsheet.
 * Requests need a Bearer token, which is not checked further.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleSheetsStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern CELL = Pattern.compile("([A-Za-z]*)(\\d*)");

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free port. */
    public static HttpServer start(Path folder, int port) throws IOException {
        return start(folder, port, 100);
    }

    public static HttpServer start(Path folder, int port, int filesPerPage) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                StubHttp.reply(exchange, 200, handle(folder.toFile(), exchange, filesPerPage));
            } catch (StubError e) {
                ObjectNode error = MAPPER.createObjectNode();
                error.putObject("error").put("code", e.code).put("message", e.getMessage());
                StubHttp.reply(exchange, e.code, error);
            }
        });
        server.start();
        return server;
    }

    /** The root URL the clients take, e.g. http://127.0.0.1:8091/. */
    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8091);
        System.out.println("Google Sheets and Drive stand-in serving " + args[0] + " at " + url(server));
    }

    private static JsonNode handle(File folder, HttpExchange exchange, int filesPerPage) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            throw new StubError(401, "Request is missing a valid access token.");
        }
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        if (path.length == 4 && path[1].equals("drive") && path[3].equals("files")) {
            return listFiles(folder, Integer.parseInt(StubHttp.params(exchange.getRequestURI().getRawQuery()).getOrDefault("pageToken", "0")), filesPerPage);
        }
        if (path.length >= 4 && path[1].equals("v4") && path[2].equals("spreadsheets")) {
            String id = decode(path[3]);
            JsonNode book = read(folder, id);
            if (path.length == 4) {
                return spreadsheet(book);
            }
            if (path.length == 6 && path[4].equals("values")) {
                return values(book, decode(path[5]));
            }
        }
        throw new StubError(404, "Not found: " + exchange.getRequestURI().getPath());
    }

    /** files.list: the spreadsheets' ids and names from the page token (an offset) on; nextPageToken while more remain. */
    private static JsonNode listFiles(File folder, int from, int filesPerPage) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(files);
        ObjectNode result = MAPPER.createObjectNode();
        if (from + filesPerPage < files.length) {
            result.put("nextPageToken", String.valueOf(from + filesPerPage));
        }
        ArrayNode list = result.putArray("files");
        for (File file : Arrays.copyOfRange(files, from, Math.min(files.length, from + filesPerPage))) {
            String id = file.getName().replaceFirst("\\.json$", "");
            list.addObject().put("id", id).put("name", read(folder, id).path("name").asText());
        }
        return result;
    }

    /** spreadsheets.get: the title and the tabs in their order. */
    private static JsonNode spreadsheet(JsonNode book) {
        ObjectNode result = MAPPER.createObjectNode();
        result.putObject("properties").put("title", book.path("name").asText());
        ArrayNode sheets = result.putArray("sheets");
        book.path("sheets").fieldNames().forEachRemaining(tab -> sheets.addObject().putObject("properties").put("title", tab));
        return result;
    }

    /**
     * spreadsheets.values.get: the cells of an A1 range ("Tab", "Tab!A1:F100", "Tab!1:1", "Tab!B:C")
     * as text, row by row. As the API does, it drops empty cells at the end of a row
     * and empty rows at the end, and leaves out "values" when nothing is left.
     */
    private static JsonNode values(JsonNode book, String range) {
        int bang = range.lastIndexOf('!');
        JsonNode rows = book.path("sheets").get(bang < 0 ? range : range.substring(0, bang));
        if (rows == null) {
            throw new StubError(400, "Unable to parse range: " + range);
        }
        String[] ends = (bang < 0 ? ":" : range.substring(bang + 1)).split(":", -1);
        int[] from = cell(ends[0], 1, range);
        int[] to = cell(ends.length > 1 ? ends[1] : ends[0], Integer.MAX_VALUE, range);
        if (ends.length == 1 && !ends[0].isEmpty()) {
            to = from;
        }
        List<List<String>> picked = new ArrayList<>();
        for (int r = from[1]; r <= Math.min(to[1], rows.size()); r++) {
            List<String> row = new ArrayList<>();
            JsonNode cells = rows.get(r - 1);
            for (int c = from[0]; c <= Math.min(to[0], cells.size()); c++) {
                row.add(cells.get(c - 1).isNull() ? "" : cells.get(c - 1).asText());
            }
            while (!row.isEmpty() && row.get(row.size() - 1).isEmpty()) {
                row.remove(row.size() - 1);
            }
            picked.add(row);
        }
        while (!picked.isEmpty() && picked.get(picked.size() - 1).isEmpty()) {
            picked.remove(picked.size() - 1);
        }
        ObjectNode result = MAPPER.createObjectNode().put("range", range).put("majorDimension", "ROWS");
        if (!picked.isEmpty()) {
            result.set("values", MAPPER.valueToTree(picked));
        }
        return result;
    }

    /** Column and row (from 1) of one end of an A1 range; a part left out takes the given default. */
    private static int[] cell(String text, int missing, String range) {
        Matcher m = CELL.matcher(text);
        if (!m.matches() || m.group(2).matches("0+")) {
            throw new StubError(400, "Unable to parse range: " + range);
        }
        int column = 0;
        for (char ch : m.group(1).toUpperCase().toCharArray()) {
            column = column * 26 + (ch - 'A' + 1);
        }
        return new int[] { column == 0 ? missing : column, m.group(2).isEmpty() ? missing : Integer.parseInt(m.group(2)) };
    }

    private static JsonNode read(File folder, String id) throws IOException {
        File file = new File(folder, id + ".json");
        if (id.contains("/") || !file.isFile()) {
            throw new StubError(404, "Requested entity was not found.");
        }
        return MAPPER.readTree(file);
    }

    private static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static class StubError extends RuntimeException {
        final int code;

        StubError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
