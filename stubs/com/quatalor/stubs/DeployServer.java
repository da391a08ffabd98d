/*
 * Stand-in for a deploy server (another instance of this program, at [DEPLOY] server_url + endpoint),
 * which can't be had here: an HTTP server on 127.0.0.1 that answers at /servlet/krcp what
 * ServerBridge sends. The envelope "security" gives the token of the tenant it names and the RSA key
 * that the user id and password are sent under; "login" succeeds only for its own user and password, and opens the
 * token's session; any other envelope (POST JSON) and any query (GET) comes back as the answer's
 * data. The fetch of an item (a form POST of _mts_, fqp and kind) answers, for a token logged in,
 * the item it holds under that fqp: its name, path (its fqp), type code and children with their fqp,
 * type and modification date; an unknown fqp gets no content.
 */
package com.quatalor.stubs;

import com.quatalor.igc.meta.MetadataObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class DeployServer extends LoopbackServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String user;
    private final String password;
    private final KeyPair keys;
    /** the items it holds by fqp */
    private final Map<String, JsonNode> items = new HashMap<String, JsonNode>();
    /** the token of each tenant named, and the tokens logged in */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    /** @param items a list of {fqp, type (type name), name, mdate, children (a list of fqp)} */
    public DeployServer(int port, String user, String password, JsonNode items) throws IOException, GeneralSecurityException {
        this.user = user;
        this.password = password;
        for (JsonNode item : items) {
            this.items.put(item.path("fqp").asText(), item);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        listen(port, "/servlet/krcp", this::serve);
    }

    public String getUrl() {
        return super.getUrl() + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            ObjectNode content = fetch(params(new String(body, StandardCharsets.UTF_8)));
            reply(exchange, 200, content == null ? new byte[0] : JSON.writeValueAsBytes(content));
            return;
        }
        Object data;
        try {
            data = "GET".equals(exchange.getRequestMethod()) ? Map.of("query", exchange.getRequestURI().getRawQuery())
                    : envelope(JSON.readTree(body));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            data = null;
        }
        reply(exchange, 200, JSON.writeValueAsBytes(data != null ? Map.of("data", data) : Map.of("error", "login failed")));
    }

    /** the answer's data to an envelope, null: the login is refused */
    private Object envelope(JsonNode request) throws GeneralSecurityException {
        String ack = request.path("ack").asText();
        if ("security".equals(ack)) {
            RSAPublicKey key = (RSAPublicKey) keys.getPublic();
            String token = tokens.computeIfAbsent(request.path("payload").path("mts").asText(), tenant -> UUID.randomUUID().toString());
            return Map.of("mts", token, "p1", key.getModulus().toString(16), "p2",
                    key.getPublicExponent().toString(16));
        }
        if ("login".equals(ack)) {
            JsonNode payload = request.path("payload");
            if (!user.equals(decrypt(payload.path("userid").asText())) || !password.equals(decrypt(payload.path("passwd").asText()))) {
                return null;
            }
            sessions.add(request.path("_mts_").asText());
            return Map.of("login", "ok");
        }
        return request;
    }

    private String decrypt(String hex) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance("RSA");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return new String(rsa.doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
    }

    /** the item of the form's fqp, for a token logged in; null: none */
    private ObjectNode fetch(Map<String, String> form) {
        JsonNode item = items.get(form.get("fqp"));
        if (item == null || !sessions.contains(form.get("_mts_"))) {
            return null;
        }
        ObjectNode content = JSON.createObjectNode().put("name", item.path("name").asText()).put("path", item.path("fqp").asText())
                .put("type", MetadataObject.getTypeCode(item.path("type").asText()));
        ArrayNode children = content.putArray("children");
        for (JsonNode fqp : item.path("children")) {
            JsonNode child = items.get(fqp.asText());
            if (child != null) {
                children.addObject().put("fqp", fqp.asText()).put("type", child.path("type").asText())
                        .put("mdate", child.path("mdate").asLong());
            }
        }
        return content;
    }

    /** java com.quatalor.stubs.DeployServer port user password items.json (a list of {fqp, type, name, mdate, children}) */
    public static void main(String[] args) throws Exception {
        DeployServer server = new DeployServer(Integer.parseInt(args[0]), args[1], args[2], JSON.readTree(new File(args[3])));
        System.out.println("Deploy server stand-in at " + server.getUrl());
    }
}
