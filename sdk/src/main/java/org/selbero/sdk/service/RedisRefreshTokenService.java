/*
 * Stores refresh-token details as Redis hashes under "app_refresh_token:" plus the token value.
 * Each user's token values are tracked in a set under "app_user_sessions:" plus the username.
 * Storing writes the hash, its TTL and the set entry; revocation removes the set member and then
 * deletes the hash. Updates rewrite the hash from toUpdateMap, set no TTL, and leave the user set
 * alone.
 */
package org.selbero.sdk.service;

import java.time.Instant;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.selbero.sdk.common.redis.RedisCache;
import org.selbero.sdk.model.token.RefreshTokenInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 基于Redis的Refresh Token存储服务
 */
@Slf4j
@Component
public class RedisRefreshTokenService {

    @Autowired
    private RedisCache redisCache;

    // Refresh Token过期时间（秒）
    private final long REFRESH_TOKEN_EXPIRE = 30 * 24 * 3600; // 30天

    /**
     * 存储Refresh Token到Redis
     *
     * @param tokenInfo 令牌信息
     */
    public void storeRefreshToken(RefreshTokenInfo tokenInfo) {
        if (tokenInfo == null) {
            return;
        }

        String key = String.format("app_refresh_token:%s", tokenInfo.getTokenValue());

        // 存储令牌信息
        redisCache.setCacheMap(key, tokenInfo.toMap());

        // 设置过期时间
        Instant expiresAt = tokenInfo.getExpiresAt();
        long expire = REFRESH_TOKEN_EXPIRE;
        if (expiresAt != null) {
            // Seconds until expiry; for example, an expiry seven days out gives 604,800.
            expire = expiresAt.getEpochSecond() - Instant.now().getEpochSecond();
        }
        redisCache.expire(key, expire);

        // 将令牌值添加到用户的刷新令牌集合中，方便管理
        String userSessionsKey = String.format("app_user_sessions:%s", tokenInfo.getUsername());
        redisCache.setCacheSet(userSessionsKey, tokenInfo.getTokenValue());
        // Each store resets the set's lifetime to this token's, so the set lasts as long as the
        // latest stored token for that user, while each token hash keeps its own TTL.
        redisCache.expire(userSessionsKey, expire);
    }

    /**
     * 获取Refresh Token信息
     *
     * @param token 令牌值
     * @return Refresh Token信息
     */
    public RefreshTokenInfo getRefreshTokenInfo(String token) {
        String key = String.format("app_refresh_token:%s", token);
        Map<String, Object> cacheMap = redisCache.getCacheMap(key);
        if (cacheMap != null) {
            return RefreshTokenInfo.fromMap(cacheMap);
        }
        return null;
    }

    /**
     * 更新Refresh Token信息
     *
     * @param tokenInfo 令牌信息
     */
    public void updateRefreshToken(RefreshTokenInfo tokenInfo) {
        if (tokenInfo == null) {
            return;
        }

        String key = String.format("app_refresh_token:%s", tokenInfo.getTokenValue());
        // Writes the toUpdateMap fields to the same key and makes no expiry call afterwards.
        redisCache.setCacheMap(key, tokenInfo.toUpdateMap());
    }

    /**
     * 撤销Refresh Token
     *
     * @param tokenInfo 令牌信息
     */
    public void revokeRefreshToken(RefreshTokenInfo tokenInfo) {
        if (tokenInfo == null) {
            return;
        }

        String key = String.format("app_refresh_token:%s", tokenInfo.getTokenValue());
        // The username must match the one used when storing, or the set member is not found and
        // remains.
        String userSessionsKey = String.format("app_user_sessions:%s", tokenInfo.getUsername());

        // 从用户会话集合中移除
        redisCache.deleteCacheSetValue(userSessionsKey, tokenInfo.getTokenValue());

        // 删除刷新令牌
        redisCache.deleteObject(key);
    }
}
