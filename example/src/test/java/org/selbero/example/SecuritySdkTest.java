/*
 * Runs end-to-end tests of the SDK through the example application on a random port, against an
 * IdP stub started as a separate Java process. Before the Spring context is built, idpProperties
 * picks a free port, starts the stub, waits until it answers, and points the idp provider
 * endpoints at it. Most tests go through the browser login flow in signIn, then read tokens from
 * response headers and cookies with the small static helpers. They check server-side state through
 * the autowired services and Redis templates. All tests share the stub process, which is stopped
 * once after the last test.
 */
package org.selbero.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.selbero.sdk.model.token.RefreshTokenInfo;
import org.selbero.sdk.service.RedisOAuth2AuthorizedClientRepository;
import org.selbero.sdk.service.RedisOAuth2AuthorizedClientService;
import org.selbero.sdk.service.RedisRefreshTokenService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * 通过示例应用检验 SDK 的各项功能：真实 Redis，测试自行启动的 IdP 替身
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SecuritySdkTest {

    /** IdP 替身颁发的令牌有效期（秒），短于 SDK 提前刷新的 60 秒 */
    private static final int IDP_TOKEN_SECONDS = 5;
    /**
     * One client serves both the stub and the application. The JDK HttpClient does not follow
     * redirects by default, so tests can assert each 302 and read its Location themselves.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Static because it is set in the static property-source method, which runs before any test
     * instance exists. It is read again in tests and in the after-all hook.
     */
    private static Process idp;
    private static String idpUrl;

    /**
     * The application's random port, used by app() to build every application URL.
     */
    @LocalServerPort
    private int port;
    @Autowired
    private RedisOAuth2AuthorizedClientService authorizedClientService;
    @Autowired
    private RedisOAuth2AuthorizedClientRepository authorizedClientRepository;
    @Autowired
    private RedisRefreshTokenService refreshTokenService;
    @Autowired
    private ClientRegistrationRepository clientRegistrationRepository;
    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;
    /**
     * Used for the oauth2:client:{username}:{registrationId} keys, which tests read and write
     * directly.
     */
    @Autowired
    private RedisTemplate<String, Object> sdkRedisTemplate;

    /**
     * Runs before the application context starts, so the stub must already be reachable and its
     * URLs known when the idp client registration is built.
     */
    @DynamicPropertySource
    static void idpProperties(DynamicPropertyRegistry registry) throws Exception {
        int idpPort;
        // Binding port 0 lets the operating system choose a free port. The socket is closed again
        // so the stub can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            idpPort = socket.getLocalPort();
        }
        // Runs the stub with this JDK's java launcher in single-file source mode, passing the port
        // and the token lifetime in seconds. The relative path resolves against the test's working
        // directory. inheritIO sends the stub's output to the test log.
        idp = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/IdpStub.java",
                String.valueOf(idpPort), String.valueOf(IDP_TOKEN_SECONDS)).inheritIO().start();
        idpUrl = "http://localhost:" + idpPort;
        // Any HTTP response means the stub is up, while a refused connection raises IOException.
        // The loop tries up to 101 times, sleeping 300 ms between tries, which is about 30
        // seconds. On try 100 it rethrows the last error.
        for (int i = 0; ; i++) {
            try {
                HTTP.send(HttpRequest.newBuilder(URI.create(idpUrl + "/oauth2/jwks")).build(),
                        HttpResponse.BodyHandlers.discarding());
                break;
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(300);
            }
        }
        // The suppliers are evaluated after idpUrl has been assigned above. These values override
        // the idp provider's endpoints.
        String provider = "spring.security.oauth2.client.provider.idp.";
        registry.add(provider + "authorization-uri", () -> idpUrl + "/oauth2/authorize");
        registry.add(provider + "token-uri", () -> idpUrl + "/oauth2/token");
        registry.add(provider + "user-info-uri", () -> idpUrl + "/userinfo");
        registry.add(provider + "jwk-set-uri", () -> idpUrl + "/oauth2/jwks");
    }

    @AfterAll
    static void stopIdp() {
        // Stops the stub process once, after every test has run.
        idp.destroy();
    }

    @Test
    void signInIssuesTokensAndStoresIdpClient() throws Exception {
        HttpResponse<String> callback = signIn("alice");
        assertEquals(302, callback.statusCode());
        // After the callback, Spring Security redirects back to the saved request and appends the
        // continue parameter to it.
        assertEquals(app("/idp/routes?continue"), location(callback));
        String refreshToken = refreshCookie(callback);
        assertNotNull(callback.headers().firstValue("Authorization").orElse(null));
        assertNotNull(authorizedClientService.loadAuthorizedClient("idp", "alice"));

        // Refresh Token 的过期时间与 Cookie 的 Max-Age 一致，尚未使用过
        RefreshTokenInfo refreshTokenInfo = refreshTokenService.getRefreshTokenInfo(refreshToken);
        assertNull(refreshTokenInfo.getLastUsedAt());
        // getExpire returns seconds. 168 hours is 604800 seconds, the same as the cookie Max-Age
        // checked below. The 10-second slack covers the time between storing and reading.
        long ttl = redisTemplate.getExpire("app_refresh_token:" + refreshToken);
        assertTrue(Math.abs(ttl - 168 * 3600) < 10, "ttl " + ttl);
        assertTrue(callback.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.contains("Max-Age=604800")));
    }

    @Test
    void accessTokenGivesTheUsersRoutes() throws Exception {
        // Two users in turn show that the routes follow the user behind each token.
        for (String username : new String[]{"alice", "bob"}) {
            // The Authorization value from the login response is sent back unchanged.
            HttpResponse<String> routes = get(app("/idp/routes"),
                    "Authorization", accessToken(signIn(username)), "Accept", "application/json");
            assertEquals(200, routes.statusCode());
            assertTrue(routes.body().startsWith("{\"code\":200"), routes.body());
            assertTrue(routes.body().contains("\"path\":\"/profile/" + username + "\""), routes.body());
        }
    }

    @Test
    void refreshCookieIssuesNewAccessTokenAfterRefreshingIdpToken() throws Exception {
        HttpResponse<String> callback = signIn("carol");
        String idpToken = authorizedClientService.loadAuthorizedClient("idp", "carol").getAccessToken().getTokenValue();
        // 等到 IdP 的令牌真正过期：不先在 IdP 刷新，就取不到用户信息
        Thread.sleep((IDP_TOKEN_SECONDS + 1) * 1000L);

        // Only the refresh cookie is sent, with no Authorization header, so the application must
        // use the refresh path.
        HttpResponse<String> routes = get(app("/idp/routes"), "Cookie", "app_refresh_token=" + refreshCookie(callback));
        assertEquals(200, routes.statusCode());
        assertTrue(routes.body().contains("/profile/carol"), routes.body());
        String newAccessToken = accessToken(routes);
        // A new application access token must be issued, and the stored IdP token must have been
        // replaced by a refreshed one.
        assertNotEquals(accessToken(callback), newAccessToken);
        assertNotEquals(idpToken, authorizedClientService.loadAuthorizedClient("idp", "carol").getAccessToken().getTokenValue());
        assertEquals(200, get(app("/idp/routes"), "Authorization", newAccessToken).statusCode());
    }

    @Test
    void logoutRevokesBothTokensAndClearsCookie() throws Exception {
        HttpResponse<String> callback = signIn("dave");
        String accessToken = accessToken(callback);
        String cookie = "app_refresh_token=" + refreshCookie(callback);
        // Keeps only the name=value part of the session cookie set during login.
        String session = callback.headers().allValues("Set-Cookie").stream()
                .filter(c -> c.startsWith("JSESSIONID=")).map(c -> c.split(";")[0]).findFirst().orElseThrow();

        // 只带会话 Cookie、没有 CSRF 令牌的退出请求（如外站页面发出的）被拒绝，会话仍然有效
        assertEquals(403, post(app("/logout"), "Cookie", session).statusCode());
        assertEquals(200, get(app("/idp/routes"), "Cookie", session).statusCode());

        // With both the access token and the refresh cookie, logout passes CSRF checking and
        // returns JSON.
        HttpResponse<String> logout = post(app("/logout"), "Authorization", accessToken, "Cookie", cookie);
        assertEquals(200, logout.statusCode());
        assertTrue(logout.body().contains("\"code\":200"), logout.body());
        assertTrue(logout.headers().allValues("Set-Cookie").stream()
                .anyMatch(c -> c.startsWith("app_refresh_token=;") && c.contains("Max-Age=0")));

        // After logout, neither the revoked access token nor the revoked refresh cookie
        // authenticates.
        assertEquals(401, get(app("/idp/routes"), "Authorization", accessToken).statusCode());
        assertEquals(401, get(app("/idp/routes"), "Cookie", cookie).statusCode());
    }

    @Test
    void idpJwtIsAcceptedAndAlteredOneRefused() throws Exception {
        // Talks to the stub directly, bypassing the application. Everything from code= in the
        // redirect Location becomes part of the form body for the token request.
        HttpResponse<String> code = get(idpUrl + "/oauth2/authorize?redirect_uri=http://localhost/cb&username=erin");
        HttpResponse<String> token = HTTP.send(HttpRequest.newBuilder(URI.create(idpUrl + "/oauth2/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&"
                        + location(code).substring(location(code).indexOf("code="))))
                .build(), HttpResponse.BodyHandlers.ofString());
        // The regex keeps only the access_token string from the JSON body.
        String jwt = token.body().replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
        // Changes the character ten places from the end, A to B or any other character to A. The
        // token's content then no longer matches its signature.
        String altered = jwt.substring(0, jwt.length() - 10) + (jwt.charAt(jwt.length() - 10) == 'A' ? 'B' : 'A')
                + jwt.substring(jwt.length() - 9);

        // 通过安全校验后，不存在的路径得到 404
        assertEquals(404, get(app("/none"), "Authorization", "Bearer " + jwt).statusCode());
        // The altered JWT is rejected with 401 before any routing happens.
        assertEquals(401, get(app("/none"), "Authorization", "Bearer " + altered).statusCode());
    }

    @Test
    void unknownTokensAreUnauthorized() throws Exception {
        // Without the Accept: text/html that signIn sends, an unknown token gets 401 in both the
        // header and the cookie.
        assertEquals(401, get(app("/idp/routes"), "Authorization", "unknown").statusCode());
        assertEquals(401, get(app("/idp/routes"), "Cookie", "app_refresh_token=unknown").statusCode());
    }

    @Test
    void cleanupDropsClientsWithoutExpiry() {
        // frank's token expired one second ago and grace's is valid for 60 more seconds, so
        // cleanup should remove only frank's client.
        Instant now = Instant.now();
        save("frank", new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "old", now.minusSeconds(60), now.minusSeconds(1)));
        save("grace", new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "new", now, now.plusSeconds(60)));

        authorizedClientRepository.cleanupExpiredClients();

        assertFalse(sdkRedisTemplate.hasKey("oauth2:client:frank:idp"));
        assertTrue(sdkRedisTemplate.hasKey("oauth2:client:grace:idp"));
    }

    @Test
    void unreadableStoredClientIsDropped() {
        // A stored map whose accessToken is plain text cannot be read back as a client. Loading it
        // returns null and deletes the key.
        Map<String, Object> broken = new HashMap<>();
        broken.put("accessToken", "not a token");
        sdkRedisTemplate.opsForValue().set("oauth2:client:henry:idp", broken);

        assertNull(authorizedClientService.loadAuthorizedClient("idp", "henry"));
        assertFalse(sdkRedisTemplate.hasKey("oauth2:client:henry:idp"));
    }

    /**
     * Saves an idp authorized client under username, using a principal token that holds only the
     * name.
     */
    private void save(String username, OAuth2AccessToken accessToken) {
        authorizedClientService.saveAuthorizedClient(
                new OAuth2AuthorizedClient(clientRegistrationRepository.findByRegistrationId("idp"), username, accessToken),
                new UsernamePasswordAuthenticationToken(username, null, Collections.emptyList()));
    }

    /** 浏览器的登录流程：未登录的页面请求 → 应用的授权端点 → IdP 登录 → 回调，返回回调的响应 */
    private HttpResponse<String> signIn(String username) throws Exception {
        // An unauthenticated page request redirects to the application's authorization endpoint
        // and starts a session.
        HttpResponse<String> page = get(app("/idp/routes"), "Accept", "text/html");
        assertEquals(302, page.statusCode());
        assertEquals(app("/oauth2/authorization/idp"), location(page));
        // The first Set-Cookie is taken as the session cookie, which keeps the authorization
        // request between steps.
        String session = page.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];

        HttpResponse<String> authorization = get(location(page), "Cookie", session);
        assertTrue(location(authorization).startsWith(idpUrl + "/oauth2/authorize?"), location(authorization));
        // The username is added to the stub's authorize URL. The stub's redirect then leads to the
        // application callback.
        HttpResponse<String> idpLogin = get(location(authorization) + "&username=" + username);
        // The callback must carry the same session so that the saved authorization request
        // matches.
        return get(location(idpLogin), "Cookie", session);
    }

    /**
     * The builder rejects an empty header list, so the headers call is skipped when no headers are
     * given.
     */
    private HttpResponse<String> get(String url, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Sends an empty POST body. Callers always pass at least one name/value pair.
     */
    private HttpResponse<String> post(String url, String... headers) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).headers(headers)
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    private String app(String path) {
        return "http://localhost:" + port + path;
    }

    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElseThrow();
    }

    /**
     * Returns the raw Authorization response header. A missing header fails the test through
     * orElseThrow.
     */
    private static String accessToken(HttpResponse<String> response) {
        return response.headers().firstValue("Authorization").orElseThrow();
    }

    /**
     * The cookie value is the text between app_refresh_token= and the first semicolon.
     */
    private static String refreshCookie(HttpResponse<String> response) {
        return response.headers().allValues("Set-Cookie").stream()
                .filter(c -> c.startsWith("app_refresh_token="))
                .map(c -> c.substring("app_refresh_token=".length(), c.indexOf(';')))
                .findFirst().orElseThrow();
    }
}
