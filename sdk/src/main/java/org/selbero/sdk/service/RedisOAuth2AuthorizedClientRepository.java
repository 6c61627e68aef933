/*
 * Persists Spring Security OAuth2 authorized clients in Redis, one value per principal and client
 * registration, under "oauth2:client:<principal>:<registrationId>". Saving flattens the access
 * token and the optional refresh token into nested maps of strings and lists, with instants
 * written as ISO-8601 text. Loading converts the stored value back to a map, rebuilds the tokens
 * and joins them with the registration looked up from ClientRegistrationRepository. Load and save
 * act only for a non-null, authenticated principal, while removal needs only a non-null one. Two
 * public helpers scan keys by pattern, one for listing and one for cleanup.
 */
package org.selbero.sdk.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizedClientRepository;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.stereotype.Component;

/**
 * 基于Redis的OAuth2授权客户端存储库
 * 提供OAuth2授权客户端的Redis持久化功能
 */
@Component
public class RedisOAuth2AuthorizedClientRepository implements OAuth2AuthorizedClientRepository {

    private final RedisTemplate<String, Object> redisTemplate;
    private final ClientRegistrationRepository clientRegistrationRepository;
    /**
     * Plain mapper used only to convert whatever RedisTemplate returns into a Map; the stored byte
     * format is decided by the template's own serializers.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public RedisOAuth2AuthorizedClientRepository(
            RedisTemplate<String, Object> redisTemplate,
            ClientRegistrationRepository clientRegistrationRepository) {
        this.redisTemplate = redisTemplate;
        this.clientRegistrationRepository = clientRegistrationRepository;
    }

    @Override
    public <T extends OAuth2AuthorizedClient> T loadAuthorizedClient(
            String clientRegistrationId,
            Authentication principal,
            HttpServletRequest request) {

        // Anonymous or unauthenticated callers get null, meaning no stored client.
        if (principal == null || !principal.isAuthenticated()) {
            return null;
        }

        String principalName = principal.getName();
        String key = buildClientKey(principalName, clientRegistrationId);
        
        try {
            // 从Redis获取授权客户端数据
            Object data = redisTemplate.opsForValue().get(key);
            if (data == null) {
                return null;
            }

            // 反序列化数据
            Map<String, Object> clientData = objectMapper.convertValue(data, new TypeReference<Map<String, Object>>() {});
            
            // 获取客户端注册信息
            ClientRegistration clientRegistration = clientRegistrationRepository
                    .findByRegistrationId(clientRegistrationId);
            // A registration id the registration repository no longer knows yields null rather
            // than a client without a registration, and the stored entry is kept.
            if (clientRegistration == null) {
                return null;
            }

            // 重建OAuth2AccessToken
            @SuppressWarnings("unchecked")
            OAuth2AccessToken accessToken = rebuildAccessToken((Map<String, Object>) clientData.get("accessToken"));
            
            // 重建OAuth2RefreshToken（如果存在）
            OAuth2RefreshToken refreshToken = null;
            // Save writes this entry only when a refresh token exists, so its absence means the
            // client had none.
            if (clientData.containsKey("refreshToken")) {
                @SuppressWarnings("unchecked")
                OAuth2RefreshToken refreshTokenData = rebuildRefreshToken((Map<String, Object>) clientData.get("refreshToken"));
                refreshToken = refreshTokenData;
            }

            // 创建OAuth2AuthorizedClient
            OAuth2AuthorizedClient authorizedClient = new OAuth2AuthorizedClient(
                    clientRegistration,
                    principalName,
                    accessToken,
                    refreshToken);

            // Unchecked cast to the caller's requested type; the object built here is always a
            // plain OAuth2AuthorizedClient.
            @SuppressWarnings("unchecked")
            T result = (T) authorizedClient;
            return result;

        } catch (Exception e) {
            // 数据无法解析时删除该键，不抛出异常，避免影响认证流程
            redisTemplate.delete(key);
            return null;
        }
    }

    @Override
    public void saveAuthorizedClient(
            OAuth2AuthorizedClient authorizedClient,
            Authentication principal,
            HttpServletRequest request,
            HttpServletResponse response) {

        // Saves for unauthenticated callers are silently ignored, matching the check in load.
        if (principal == null || !principal.isAuthenticated()) {
            return;
        }

        String principalName = principal.getName();
        // The key's registration part comes from the client itself, so a later load must pass the
        // same registration id to find it.
        String clientRegistrationId = authorizedClient.getClientRegistration().getRegistrationId();
        String key = buildClientKey(principalName, clientRegistrationId);

        try {
            // 准备要存储的数据
            Map<String, Object> clientData = new HashMap<>();
            clientData.put("clientRegistrationId", clientRegistrationId);
            clientData.put("principalName", principalName);
            
            // 保存访问令牌
            OAuth2AccessToken accessToken = authorizedClient.getAccessToken();
            Map<String, Object> accessTokenData = new HashMap<>();
            accessTokenData.put("tokenValue", accessToken.getTokenValue());
            accessTokenData.put("tokenType", accessToken.getTokenType().getValue());
            // issuedAt and expiresAt are required here: a token missing either throws, and the
            // catch below turns that into a RuntimeException.
            accessTokenData.put("issuedAt", accessToken.getIssuedAt().toString());
            accessTokenData.put("expiresAt", accessToken.getExpiresAt().toString());
            // Scopes are stored as a list because rebuildAccessToken reads them back as a List
            // before turning them into a set.
            accessTokenData.put("scopes", new ArrayList<>(accessToken.getScopes()));
            clientData.put("accessToken", accessTokenData);
            
            // 保存刷新令牌（如果存在）
            OAuth2RefreshToken refreshToken = authorizedClient.getRefreshToken();
            if (refreshToken != null) {
                Map<String, Object> refreshTokenData = new HashMap<>();
                refreshTokenData.put("tokenValue", refreshToken.getTokenValue());
                if (refreshToken.getIssuedAt() != null) {
                    refreshTokenData.put("issuedAt", refreshToken.getIssuedAt().toString());
                }
                if (refreshToken.getExpiresAt() != null) {
                    refreshTokenData.put("expiresAt", refreshToken.getExpiresAt().toString());
                }
                clientData.put("refreshToken", refreshTokenData);
            }

            // 存储到Redis
            redisTemplate.opsForValue().set(key, clientData);

            // 访问令牌尚未过期时，设置Redis键的过期时间为7天，以支持token刷新
            Duration expiresIn = Duration.between(Instant.now(), accessToken.getExpiresAt());
            if (!expiresIn.isNegative()) {
                // When the access token has already expired, no TTL is set. A plain set drops any
                // earlier Redis TTL, so such an entry stays until it is removed or swept by
                // cleanupExpiredClients.
                redisTemplate.expire(key, 7L, TimeUnit.DAYS);
            }

        } catch (Exception e) {
            // Unlike load, save failures propagate, so a token that cannot be mapped or written
            // reaches the caller as an exception.
            throw new RuntimeException("Failed to save OAuth2AuthorizedClient to Redis", e);
        }
    }

    @Override
    public void removeAuthorizedClient(
            String clientRegistrationId,
            Authentication principal,
            HttpServletRequest request,
            HttpServletResponse response) {

        // Only null is rejected here; an unauthenticated principal can still remove its entry,
        // since only its name is used.
        if (principal == null) {
            return;
        }

        String principalName = principal.getName();
        String key = buildClientKey(principalName, clientRegistrationId);
        redisTemplate.delete(key);
    }

    /**
     * 构建Redis键
     */
    private String buildClientKey(String principalName, String clientRegistrationId) {
        // extractClientRegistrationId splits on the last colon, so the registration id must not
        // contain a colon, although the principal name may.
        return "oauth2:client:" + principalName + ":" + clientRegistrationId;
    }

    /**
     * 重建OAuth2AccessToken对象
     */
    private OAuth2AccessToken rebuildAccessToken(Map<String, Object> data) {
        String tokenValue = (String) data.get("tokenValue");
        // BEARER is the default only for maps lacking tokenType; save always writes the field.
        OAuth2AccessToken.TokenType tokenType = OAuth2AccessToken.TokenType.BEARER;
        if (data.containsKey("tokenType")) {
            String typeStr = (String) data.get("tokenType");
            tokenType = new OAuth2AccessToken.TokenType(typeStr);
        }
        
        // Instant.parse reads the text written by Instant.toString on save; a missing or malformed
        // value throws, and load then deletes the key.
        Instant issuedAt = Instant.parse((String) data.get("issuedAt"));
        Instant expiresAt = Instant.parse((String) data.get("expiresAt"));
        
        @SuppressWarnings("unchecked")
        Set<String> scopes = new HashSet<>((List<String>) data.get("scopes"));
        
        return new OAuth2AccessToken(tokenType, tokenValue, issuedAt, expiresAt, scopes);
    }

    /**
     * 重建OAuth2RefreshToken对象
     */
    private OAuth2RefreshToken rebuildRefreshToken(Map<String, Object> data) {
        String tokenValue = (String) data.get("tokenValue");
        // Absent instants stay null, mirroring save, which writes each one only when present.
        Instant issuedAt = data.containsKey("issuedAt") ? Instant.parse((String) data.get("issuedAt")) : null;
        Instant expiresAt = data.containsKey("expiresAt") ? Instant.parse((String) data.get("expiresAt")) : null;
        
        return new OAuth2RefreshToken(tokenValue, issuedAt, expiresAt);
    }

    /**
     * 按用户名查找OAuth2授权客户端
     * 目前只解析键，返回空列表
     */
    public List<OAuth2AuthorizedClient> findByPrincipalName(String principalName) {
        String pattern = "oauth2:client:" + principalName + ":*";
        // KEYS scans the whole Redis keyspace; the trailing wildcard matches every registration id
        // stored for this principal.
        Set<String> keys = redisTemplate.keys(pattern);
        List<OAuth2AuthorizedClient> clients = new ArrayList<>();
        
        for (String key : keys) {
            // 解析clientRegistrationId
            extractClientRegistrationId(key);
        }
        
        return clients;
    }

    /**
     * 清理过期的客户端数据
     */
    public void cleanupExpiredClients() {
        // Sweeps every stored client, whatever the principal.
        String pattern = "oauth2:client:*";
        Set<String> keys = redisTemplate.keys(pattern);
        
        for (String key : keys) {
            Long ttl = redisTemplate.getExpire(key, TimeUnit.SECONDS);
            // Besides keys with zero seconds left, this deletes entries that have no TTL at all
            // (Redis reports -1), such as those saved for an already expired access token; -2
            // means the key vanished in the meantime.
            if (ttl != null && ttl <= 0) {
                redisTemplate.delete(key);
            }
        }
    }

    /**
     * 从Redis键中提取clientRegistrationId
     */
    private String extractClientRegistrationId(String key) {
        // 键格式：oauth2:client:principalName:clientRegistrationId
        return key.substring(key.lastIndexOf(":") + 1);
    }
}
