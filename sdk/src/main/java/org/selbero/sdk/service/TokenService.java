/*
 * Issues and manages the SDK's opaque session tokens: a short-lived access token sent in a
 * configurable header and a long-lived refresh token kept in an HttpOnly cookie. Each is stored as
 * a record through its token service and linked to the other by value. When the access token is no
 * longer valid, refreshToken uses the refresh record to reload the user's IdP authorized client,
 * renews its IdP token when due, fetches fresh user attributes and issues a new access token that
 * carries them as JSON. convertPrincipal turns that JSON back into a UserInfo, and revokeToken and
 * clearToken remove the records again.
 */
package org.selbero.sdk.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.selbero.sdk.model.token.AccessTokenInfo;
import org.selbero.sdk.model.token.RefreshTokenInfo;
import org.selbero.sdk.model.token.TokenInfo;
import org.selbero.sdk.model.user.UserInfo;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.OAuth2AuthorizationContext;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.RefreshTokenOAuth2AuthorizedClientProvider;
import org.springframework.security.oauth2.client.userinfo.DefaultOAuth2UserService;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TokenService {

    private final ObjectMapper objectMapper;
    /**
     * Multiplied by 60 wherever it is turned into seconds.
     */
    @Value("${token.accessToken.expireTime:30}")
    // 分钟
    private int accessTokenExpireTime;
    /**
     * Lifetime in hours; the default 168 is seven days and sets both the stored expiry and the
     * cookie Max-Age.
     */
    @Value("${token.refreshToken.expireTime:168}")
    private int refreshTokenExpireTime;
    /**
     * The whole header value is used as the token, with no scheme prefix removed.
     */
    @Value("${token.header:Authorization}")
    private String tokenHeader;

    private final RedisRefreshTokenService refreshTokenService;
    private final RedisAccessTokenService accessTokenService;

    private final RedisOAuth2AuthorizedClientService redisOAuth2AuthorizedClientService;

    public TokenService(RedisRefreshTokenService refreshTokenService, RedisAccessTokenService accessTokenService, RedisOAuth2AuthorizedClientService redisOAuth2AuthorizedClientService, ObjectMapper objectMapper) {
        this.refreshTokenService = refreshTokenService;
        this.accessTokenService = accessTokenService;
        this.redisOAuth2AuthorizedClientService = redisOAuth2AuthorizedClientService;
        this.objectMapper = objectMapper;
    }

    /**
     * Generates both tokens as random UUIDs without dashes (32 hex characters) and cross-links
     * them: the access record holds the refresh value, and the refresh record holds the access
     * value and starts with one access token and zero uses. Nothing is persisted here, so
     * storeTokenInfo must run before either token can be looked up.
     */
    public TokenInfo createToken(String username) throws JsonProcessingException {

        String accessToken = UUID.randomUUID().toString().replace("-", "");
        String refreshToken = UUID.randomUUID().toString().replace("-", "");
        Instant issuedAt = Instant.now();

        // With the defaults, the access token expires issuedAt plus 1800 seconds and the refresh
        // token seven days later; 60L keeps the multiplication in long arithmetic.
        Instant accessExpiresAt = issuedAt.plusSeconds(accessTokenExpireTime * 60L);
        Instant refreshExpiresAt = issuedAt.plus(refreshTokenExpireTime, ChronoUnit.HOURS);

        AccessTokenInfo accessTokenInfo = AccessTokenInfo.builder()
                .tokenValue(accessToken)
                .username(username)
                .issuedAt(issuedAt)
                .expiresAt(accessExpiresAt)
                .refreshTokenId(refreshToken)
                .build();

        RefreshTokenInfo refreshTokenInfo = RefreshTokenInfo.builder()
                .tokenValue(refreshToken)
                .username(username)
                .accessToken(accessToken)
                .createdAt(issuedAt)
                .expiresAt(refreshExpiresAt)
                .accessTokenCount(1)
                .usageCount(0)
                .build();

        return new TokenInfo(accessTokenInfo, refreshTokenInfo);
    }

    public void storeTokenInfo(TokenInfo tokenInfo){
        accessTokenService.storeAccessToken(tokenInfo.getAccessTokenInfo());
        refreshTokenService.storeRefreshToken(tokenInfo.getRefreshTokenInfo());
    }

    /**
     * addHeader appends, so a second call on the same response sends the header twice.
     */
    public void setAccessTokenHeader(HttpServletResponse response, String accessToken) {
        response.addHeader(tokenHeader, accessToken);
    }

    public void setRefreshTokenCookie(HttpServletResponse response, TokenInfo tokenInfo) {
        String refreshToken = tokenInfo.getRefreshTokenInfo().getTokenValue();

        // Written by hand to include SameSite=Strict, which the CSRF exemption in the security
        // configuration relies on. Max-Age is hours times 3600, 604800 seconds for the default
        // 168, and the hex token needs no escaping.
        response.addHeader("Set-Cookie",
                String.format("app_refresh_token=%s; HttpOnly; Secure; Path=/; Max-Age=%d; SameSite=Strict",
                        refreshToken,
                        refreshTokenExpireTime * 60 * 60)
        );
    }

    /**
     * A request without any cookies gives null from getCookies, so it is handled before streaming.
     */
    public String getCookieRefreshToken(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }

        return Arrays.stream(cookies)
                .filter(cookie -> "app_refresh_token".equals(cookie.getName()))
                .map(Cookie::getValue)
                .findFirst()
                .orElse(null);
    }

    public boolean validateAccessToken(HttpServletRequest request) {
        String accessToken = request.getHeader(tokenHeader);
        return accessTokenService.validateAccessToken(accessToken);
    }


    public AccessTokenInfo getAccessTokenInfo(HttpServletRequest request) {
        String accessToken = request.getHeader(tokenHeader);
        return accessTokenService.getAccessTokenInfo(accessToken);
    }


    /**
     * Returns null when no cookie is present or no stored record matches.
     */
    public RefreshTokenInfo getRefreshTokenInfo(HttpServletRequest request) {
        String cookieRefreshToken = getCookieRefreshToken(request);
        return refreshTokenService.getRefreshTokenInfo(cookieRefreshToken);
    }


    /**
     * Returns the new access token info and also writes it to the response header. It returns null
     * when the cookie has no valid record or the IdP client cannot be loaded or renewed, and IdP
     * errors while loading user data propagate to the caller.
     */
    public AccessTokenInfo refreshToken(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String accessToken = request.getHeader(tokenHeader);
        String cookieRefreshToken = getCookieRefreshToken(request);

        RefreshTokenInfo refreshTokenInfo = refreshTokenService.getRefreshTokenInfo(cookieRefreshToken);

        if (refreshTokenInfo != null && refreshTokenInfo.isValid()) {

            // A mismatch between the linked access token and the presented one is only logged, and
            // the refresh still proceeds.
            if (refreshTokenInfo.getAccessToken() != null && !refreshTokenInfo.getAccessToken().equals(accessToken)) {
                log.error("token 已刷新");
                // token 已刷新
            }

            String clientRegistrationId = refreshTokenInfo.getClientRegistrationId();
            String username = refreshTokenInfo.getUsername();
            // The IdP client is keyed by the registration id and username from the refresh record,
            // not by anything in the request.
            OAuth2AuthorizedClient oAuth2AuthorizedClient = redisOAuth2AuthorizedClientService.loadAuthorizedClient(clientRegistrationId, username);

            if (oAuth2AuthorizedClient == null) {
                log.error("idp client is expire");
                //idp客户端过期
                return null;
            }
            // Renews from 60 seconds before expiry; the provider sends a refresh grant to the IdP
            // and returns null when the client holds no IdP refresh token.
            if (hasTokenExpired(oAuth2AuthorizedClient.getAccessToken())) {

                // IdP Client 过期重新刷新授权客户端信息
                RefreshTokenOAuth2AuthorizedClientProvider refreshTokenOAuth2AuthorizedClientProvider = new RefreshTokenOAuth2AuthorizedClientProvider();

                OAuth2AuthorizationContext oAuth2AuthorizationContext = OAuth2AuthorizationContext
                        .withAuthorizedClient(oAuth2AuthorizedClient)
                        .principal(createAuthentication(username))
                        .build();
                oAuth2AuthorizedClient = refreshTokenOAuth2AuthorizedClientProvider.authorize(oAuth2AuthorizationContext);
                redisOAuth2AuthorizedClientService.saveAuthorizedClient(oAuth2AuthorizedClient, createAuthentication(username));


            }
            if (oAuth2AuthorizedClient == null) {
                log.error("idp client is expire");
                //idp客户端过期
                return null;
            }

            //根据oAuth2AuthorizedClient 和用户信息刷新accessToken
            DefaultOAuth2UserService defaultOAuth2UserService = new DefaultOAuth2UserService();

            // loadUser calls the registration's user-info endpoint with the IdP access token, so
            // every refresh fetches current attributes.
            OAuth2UserRequest oAuth2UserRequest = new OAuth2UserRequest(oAuth2AuthorizedClient.getClientRegistration(), oAuth2AuthorizedClient.getAccessToken());

            OAuth2User oAuth2User = defaultOAuth2UserService.loadUser(oAuth2UserRequest);

            // Stored as a JSON string in additionalInfo, the form that convertPrincipal reads
            // back.
            String additionalInfo = objectMapper.writeValueAsString(oAuth2User.getAttributes());

            String accessTokenNew = UUID.randomUUID().toString().replace("-", "");
            Instant issuedAt = Instant.now();

            Instant accessExpiresAt = issuedAt.plusSeconds(accessTokenExpireTime * 60L);

            // Unlike createToken, this record carries the user attributes and registration id that
            // the filter needs to build its authentication.
            AccessTokenInfo accessTokenInfo = AccessTokenInfo.builder()
                    .tokenValue(accessTokenNew)
                    .username(refreshTokenInfo.getUsername())
                    .issuedAt(issuedAt)
                    .expiresAt(accessExpiresAt)
                    .additionalInfo(additionalInfo)
                    .clientRegistrationId(refreshTokenInfo.getClientRegistrationId())
                    .refreshTokenId(refreshTokenInfo.getTokenValue())
                    .build();

            accessTokenService.storeAccessToken(accessTokenInfo);

            // Counts this refresh and records the new access token on the refresh record before
            // saving it again.
            refreshTokenInfo.incrementUsage();
            refreshTokenInfo.incrementAccessTokenUsage(accessTokenNew);
            refreshTokenService.updateRefreshToken(refreshTokenInfo);

            setAccessTokenHeader(response, accessTokenNew);
            return accessTokenInfo;

        }
        log.error("token 已刷新");
        return null;
    }

    /**
     * Parses additionalInfo into a Map and maps that onto UserInfo, so it needs the JSON object
     * written by refreshToken.
     */
    public UserInfo convertPrincipal(AccessTokenInfo accessTokenInfo) throws JsonProcessingException {
        return objectMapper.convertValue(objectMapper.readValue(accessTokenInfo.getAdditionalInfo(), Map.class), UserInfo.class);
    }

    /**
     * Each record is revoked only if found, but the cookie is cleared in every case.
     */
    public void revokeToken(HttpServletRequest request, HttpServletResponse response) {
        String accessToken = request.getHeader(tokenHeader);
        String cookieRefreshToken = getCookieRefreshToken(request);

        AccessTokenInfo accessTokenInfo = accessTokenService.getAccessTokenInfo(accessToken);
        RefreshTokenInfo refreshTokenInfo = refreshTokenService.getRefreshTokenInfo(cookieRefreshToken);


        if (accessTokenInfo != null) {
            accessTokenService.revokeAccessToken(accessTokenInfo);
        }

        if (refreshTokenInfo != null) {
            refreshTokenService.revokeRefreshToken(refreshTokenInfo);
        }

        clearRefreshTokenCookie(response);
    }


    /**
     * Also revokes the access token the refresh record points to, which after a refresh is the
     * newest one and can differ from the header value.
     */
    public void clearToken(HttpServletRequest request) {
        RefreshTokenInfo refreshTokenInfo = getRefreshTokenInfo(request);
        AccessTokenInfo accessTokenInfo = getAccessTokenInfo(request);


        accessTokenService.revokeAccessToken(accessTokenInfo);
        refreshTokenService.revokeRefreshToken(refreshTokenInfo);

        if (refreshTokenInfo != null) {
            AccessTokenInfo linkedAccessTokenInfo = accessTokenService.getAccessTokenInfo(refreshTokenInfo.getAccessToken());
            accessTokenService.revokeAccessToken(linkedAccessTokenInfo);
        }
    }

    public void clearRefreshTokenCookie(HttpServletResponse response) {
        // Clearing only works when the name and path match those used in setRefreshTokenCookie.
        Cookie cookie = new Cookie("app_refresh_token", null);
        cookie.setHttpOnly(true);
        cookie.setSecure(true);
        cookie.setPath("/");
        cookie.setMaxAge(0); // 立即过期
        response.addCookie(cookie);
    }

    private final Duration clockSkew = Duration.ofSeconds(60);
    private final Clock clock = Clock.systemUTC();
    /**
     * A token counts as expired 60 seconds early: with expiresAt 12:00:00, a check at 11:59:30 is
     * after 11:59:00, so it reports expired. A token with no expiry makes requireNonNull throw.
     */
    private boolean hasTokenExpired(OAuth2Token token) {
        return this.clock.instant().isAfter(Objects.requireNonNull(token.getExpiresAt()).minus(this.clockSkew));
    }

    /**
     * Carries only the username, which is used as the principal for the IdP authorization context
     * and when saving the client.
     */
    private Authentication createAuthentication(String principalName) {
        return new UsernamePasswordAuthenticationToken(principalName, null, Collections.emptyList());
    }

}
