/*
 * Keeps access-token details as Redis hashes under "app_access_token:" plus the token value, so
 * every method derives the same key from the token string. Storing writes the map from toMap and
 * then sets a lifetime. Lookups read the hash back through fromMap. Validation combines key
 * existence, that lookup and the token's own isValid check. Removal and revocation both delete the
 * key: one takes the raw value, the other a token object.
 */
package org.selbero.sdk.service;

import java.time.Instant;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.selbero.sdk.common.redis.RedisCache;
import org.selbero.sdk.model.token.AccessTokenInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 基于Redis的Access Token存储服务
 */
@Slf4j
@Component
public class RedisAccessTokenService {

    @Autowired
    private RedisCache redisCache;

    // Access Token过期时间（秒）
    private final long ACCESS_TOKEN_EXPIRE = 3600; // 1小时

    /**
     * 存储Access Token到Redis
     *
     * @param tokenInfo 令牌信息
     */
    public void storeAccessToken(AccessTokenInfo tokenInfo) {
        String key = String.format("app_access_token:%s", tokenInfo.getTokenValue());
        try {
            redisCache.setCacheMap(key, tokenInfo.toMap());
            // 设置过期时间
            Instant expiresAt = tokenInfo.getExpiresAt();
            long expire = ACCESS_TOKEN_EXPIRE;
            if (expiresAt != null) {
                // Remaining lifetime in whole seconds. For example, an expiry 900 seconds from now
                // gives a TTL of 900, so the Redis entry goes away together with the token.
                expire = expiresAt.getEpochSecond() - Instant.now().getEpochSecond();
            }
            redisCache.expire(key, expire);
        } catch (Exception e) {
            // Any Redis or mapping failure is logged and swallowed, so callers get no signal that
            // the token was not stored.
            log.error("存储Access Token失败", e);
        }
    }

    /**
     * 验证Access Token是否有效
     *
     * @param token 令牌值
     * @return 是否有效
     */
    public boolean validateAccessToken(String token) {
        String key = String.format("app_access_token:%s", token);
        // Cheap existence check first: a missing or already expired key returns false without
        // reading the hash.
        if (!redisCache.hasKey(key)) {
            return false;
        }
        AccessTokenInfo accessTokenInfo = getAccessTokenInfo(token);
        if (accessTokenInfo == null) {
            return false;
        }
        // Presence of the stored map only shows the token was stored; isValid on the rebuilt
        // object makes the final decision.
        return accessTokenInfo.isValid();
    }

    /**
     * 删除Access Token
     *
     * @param token 令牌值
     * @return 是否删除成功
     */
    public boolean removeAccessToken(String token) {
        String key = String.format("app_access_token:%s", token);
        return redisCache.deleteObject(key);
    }

    /**
     * 获取Access Token信息
     *
     * @param token 令牌值
     * @return Access Token信息
     */
    public AccessTokenInfo getAccessTokenInfo(String token) {
        String key = String.format("app_access_token:%s", token);
        Map<String, Object> cacheMap = redisCache.getCacheMap(key);
        if (cacheMap != null) {
            return AccessTokenInfo.fromMap(cacheMap);
        }
        return null;
    }

    /**
     * 撤销Access Token
     *
     * @param tokenInfo 令牌信息
     */
    public void revokeAccessToken(AccessTokenInfo tokenInfo) {
        if (tokenInfo == null) {
            return;
        }
        String key = String.format("app_access_token:%s", tokenInfo.getTokenValue());
        redisCache.deleteObject(key);
    }
}
