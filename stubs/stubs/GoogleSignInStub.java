/*
 * Plain local stand-in for Google's OAuth token server, so the project's sign-in code can run: it
 * takes a form POST at /token and, for grant_type authorization_code (any code) or refresh_token
 * (any refresh token), issues a fresh access token valid for an hour, plus a refresh token for a
 * code. It checks no client, code or token.
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class GoogleSignInStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/token", exchange -> {
            Map<String, String> form = StubHttp.params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String grant = form.getOrDefault("grant_type", "");
            ObjectNode body = MAPPER.createObjectNode();
            int code = 200;
            if (grant.equals("authorization_code") && form.containsKey("code")
                    || grant.equals("refresh_token") && form.containsKey("refresh_token")) {
                body.put("access_token", "stub-access-" + UUID.randomUUID()).put("token_type", "Bearer").put("expires_in", 3600);
                if (grant.equals("authorization_code")) {
                    body.put("refresh_token", "stub-refresh-" + UUID.randomUUID());
                }
            } else {
                // Any failed grant gets invalid_grant here. Under OAuth 2.0, a server such as
                // Google's answers unsupported_grant_type for an unknown grant and invalid_request
                // for a missing parameter.
                code = 400;
                body.put("error", "invalid_grant");
            }
            StubHttp.reply(exchange, code, body);
        });
        server.start();
        return server;
    }

    /** The token server URL the clients take, e.g. http://127.0.0.1:8092/token. */
    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        System.out.println("Google sign-in stand-in at " + url(server));
    }
}
