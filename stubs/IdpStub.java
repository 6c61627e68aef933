/*
 * IdP 替身（stand-in）：代替真实的身份提供方（OAuth2 授权服务器），仅供示例应用与测试在本机运行，不是 SDK 的一部分。
 * 只用 JDK，运行：java stubs/IdpStub.java [端口，默认 9000] [令牌有效期秒数，默认 3600]
 * 提供 /oauth2/authorize、/oauth2/token、/userinfo、/idp/getRouters 与 /oauth2/jwks。
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a loopback-only HTTP server that plays an OAuth2 authorization-code flow from in-memory
 * maps. authorize returns a sign-in form until it gets a username matching the allowed pattern,
 * then maps a fresh UUID code to that user and redirects with the code and any state. token
 * removes the code or refresh token it is given, so each works once, and answers with a new
 * refresh token and an RS256 JWT. That JWT is signed with an RSA key made in main at every start,
 * so tokens from an earlier run fail verification, and jwks publishes the public half of that key.
 * userinfo and getRouters go through bearerUser, which checks the signature and exp and has
 * already sent the 401 when it returns null. main must run before any handler, because keyPair and
 * tokenSeconds are set there.
 */
public class IdpStub {

    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final Pattern SUB = Pattern.compile("\"sub\":\"([^\"]*)\"");
    private static final Pattern EXP = Pattern.compile("\"exp\":(\\d+)");

    /** 一次性授权码 -> 用户名 */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    /** 刷新令牌 -> 用户名 */
    private static final Map<String, String> REFRESH_TOKENS = new ConcurrentHashMap<>();

    private static KeyPair keyPair;
    private static long tokenSeconds;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        tokenSeconds = args.length > 1 ? Long.parseLong(args[1]) : 3600;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/oauth2/authorize", IdpStub::authorize);
        server.createContext("/oauth2/token", IdpStub::token);
        server.createContext("/oauth2/jwks", IdpStub::jwks);
        server.createContext("/userinfo", exchange -> {
            String username = bearerUser(exchange);
            if (username != null) {
                send(exchange, 200, "application/json", "{\"sub\":\"" + username + "\",\"username\":\"" + username
                        + "\",\"dataPermission\":{\"allowAll\":false,\"onlySelf\":true,\"deptList\":[],\"areas\":[]}}");
            }
        });
        server.createContext("/idp/getRouters", exchange -> {
            String username = bearerUser(exchange);
            if (username != null) {
                send(exchange, 200, "application/json", "{\"code\":200,\"msg\":\"ok\",\"data\":["
                        + "{\"name\":\"home\",\"path\":\"/home\"},"
                        + "{\"name\":\"profile\",\"path\":\"/profile/" + username + "\"}]}");
            }
        });
        server.start();
        System.out.println("IdP stand-in on http://localhost:" + port + ", tokens valid for " + tokenSeconds + " s");
    }

    /** 无 username 时返回登录表单；有 username 时发放一次性授权码并重定向回 redirect_uri */
    private static void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String username = query.get("username");
        String redirectUri = query.get("redirect_uri");
        if (redirectUri == null) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_request\"}");
            return;
        }
        if (username == null || !username.matches("[A-Za-z0-9_.-]+")) {
            StringBuilder form = new StringBuilder("<html><body><form method=\"get\">");
            query.forEach((name, value) -> {
                if (!name.equals("username")) {
                    form.append("<input type=\"hidden\" name=\"").append(html(name))
                            .append("\" value=\"").append(html(value)).append("\">");
                }
            });
            form.append("Username <input name=\"username\"> <button>Sign in</button></form></body></html>");
            send(exchange, 200, "text/html; charset=utf-8", form.toString());
            return;
        }
        String code = UUID.randomUUID().toString();
        CODES.put(code, username);
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code;
        if (query.containsKey("state")) {
            location += "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", "");
    }

    /** authorization_code 与 refresh_token 两种授权；授权码与刷新令牌各只能用一次 */
    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grantType = form.getOrDefault("grant_type", "");
        String username;
        if (grantType.equals("authorization_code")) {
            username = CODES.remove(form.getOrDefault("code", ""));
        } else if (grantType.equals("refresh_token")) {
            username = REFRESH_TOKENS.remove(form.getOrDefault("refresh_token", ""));
        } else {
            send(exchange, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        if (username == null) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String refreshToken = UUID.randomUUID().toString();
        REFRESH_TOKENS.put(refreshToken, username);
        send(exchange, 200, "application/json", "{\"access_token\":\"" + jwt(username)
                + "\",\"token_type\":\"Bearer\",\"expires_in\":" + tokenSeconds
                + ",\"refresh_token\":\"" + refreshToken + "\",\"scope\":\"profile\"}");
    }

    private static void jwks(HttpExchange exchange) throws IOException {
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        send(exchange, 200, "application/json", "{\"keys\":[{\"kty\":\"RSA\",\"alg\":\"RS256\",\"use\":\"sig\","
                + "\"kid\":\"idp-stub\",\"n\":\"" + unsigned(key.getModulus())
                + "\",\"e\":\"" + unsigned(key.getPublicExponent()) + "\"}]}");
    }

    /** RS256 签名的 JWT，含 sub 与 exp */
    private static String jwt(String username) {
        long now = Instant.now().getEpochSecond();
        String header = b64("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"idp-stub\"}");
        String payload = b64("{\"sub\":\"" + username + "\",\"scope\":\"profile\",\"iat\":" + now
                + ",\"exp\":" + (now + tokenSeconds) + "}");
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update((header + "." + payload).getBytes(StandardCharsets.US_ASCII));
            return header + "." + payload + "." + B64.encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 校验 Bearer 令牌的签名与有效期，返回其用户；不通过时答 401 并返回 null */
    private static String bearerUser(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String[] parts = header != null && header.startsWith("Bearer ") ? header.substring(7).split("\\.") : new String[0];
        try {
            if (parts.length == 3) {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initVerify(keyPair.getPublic());
                signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
                String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                Matcher sub = SUB.matcher(payload);
                Matcher exp = EXP.matcher(payload);
                if (signature.verify(Base64.getUrlDecoder().decode(parts[2])) && sub.find() && exp.find()
                        && Long.parseLong(exp.group(1)) > Instant.now().getEpochSecond()) {
                    return sub.group(1);
                }
            }
        } catch (Exception ignored) {
            // 格式错误的令牌按无效处理
        }
        exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
        send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
        return null;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return params;
    }

    private static String b64(String json) {
        return B64.encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return B64.encodeToString(bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
    }

    private static String html(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
