/*
 * Holds the state of one refresh token and converts it to and from flat string maps. Expiry,
 * remaining lifetime, active days and idle days are computed against the current clock on each
 * call, so their results change over time. incrementUsage and incrementAccessTokenUsage change
 * counters in place. toMap writes every stored field, while toUpdateMap writes only the four
 * fields those two methods change. fromMap reads back the toMap shape, parsing ISO-8601 instants
 * and decimal counts.
 */
package org.selbero.sdk.model.token;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Refresh Token 信息实体
 * 存储 Refresh Token 的完整信息，包括过期时间、使用历史等
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RefreshTokenInfo {

    /**
     * Refresh Token 值
     */
    private String tokenValue;

    /**
     * 关联的用户名
     */
    private String username;

    /**
     * 创建时间（Instant）
     */
    private Instant createdAt;

    /**
     * 最后使用时间（Instant）
     */
    private Instant lastUsedAt;

    /**
     * 过期时间（Instant）
     */
    private Instant expiresAt;

    /**
     * 关联的 Access Token
     */
    private String accessToken;

    /**
     * 关联的 Access Token 颁发数量
     */
    private int accessTokenCount;

    /**
     * 使用次数
     */
    private int usageCount;

    /**
     * 额外信息（字符串，可灵活扩展）
     */
    private String additionalInfo;

    /**
     * 访问的平台标识
     */
    private String clientRegistrationId;

    /**
     * 检查 Refresh Token 是否已过期
     *
     * @return 如果已过期返回 true，否则返回 false
     */
    public boolean isExpired() {
        // A null expiry counts as not expired, so such a token never expires here; the comparison
        // is strict, so at exactly expiresAt the token is still unexpired.
        return expiresAt != null && Instant.now().isAfter(expiresAt);
    }

    /**
     * 检查 Refresh Token 是否有效（未过期）
     *
     * @return 如果有效返回 true，否则返回 false
     */
    public boolean isValid() {
        // Validity depends only on expiry, so a token with a null expiry is valid.
        return !isExpired();
    }

    /**
     * 获取 Refresh Token 剩余有效期（秒）
     *
     * @return 剩余有效期（秒），如果已过期或未设置过期时间返回 0
     */
    public long getRemainingSeconds() {
        // A missing expiry yields 0, the same value an expired token gives.
        if (expiresAt == null) {
            return 0;
        }
        Instant now = Instant.now();
        if (now.isAfter(expiresAt)) {
            return 0;
        }
        // Whole epoch seconds are subtracted, dropping sub-second parts: an expiry at second 100.9
        // with now at 99.2 gives 1.
        return expiresAt.getEpochSecond() - now.getEpochSecond();
    }

    /**
     * 累计活跃天数：从首次颁布开始到当前时间
     *
     * @return 活跃天数（整数，向下取整）
     */
    public long getActiveDays() {
        if (createdAt == null) {
            return 0;
        }
        Instant end = Instant.now();
        // 计算从首次颁布到当前时间的整天数
        long seconds = end.getEpochSecond() - createdAt.getEpochSecond();
        // Integer division drops the remainder: 90000 seconds since creation gives 1 day.
        return seconds / 86400;
    }

    /**
     * 获取自上次使用后的空闲时间（天数）
     *
     * @return 空闲天数，如果从未使用则返回累计活跃天数
     */
    public long getIdleDays() {
        if (lastUsedAt == null) {
            // A token that has never been used has been idle since creation, so its idle days
            // equal its active days.
            return getActiveDays();
        }
        Instant now = Instant.now();
        // 计算自上次使用后的空闲天数
        long seconds = now.getEpochSecond() - lastUsedAt.getEpochSecond();
        // The same division applies here: 172800 seconds since last use gives 2 days.
        return seconds / 86400;
    }

    /**
     * 每次刷新成功后，在该基础上加1，然后更新最后使用时间
     */
    public void incrementUsage() {
        this.usageCount++;
        // The timestamp is read on each call, so idle days count again from this moment.
        this.lastUsedAt = Instant.now();
    }

    /**
     * 每次重新颁发 accessToken 后，在该基础上加1，然后更新 accessToken
     */
    public void incrementAccessTokenUsage(String accessToken) {
        this.accessTokenCount++;
        // The stored access token is replaced, not kept alongside the old one; only the count
        // reflects earlier issues.
        this.accessToken = accessToken;
    }

    /**
     * 转换为 Map
     * Instant 类型会转换为 ISO-8601 字符串
     *
     * @return Map 表示
     */
    public Map<String, String> toMap() {
        // Null strings and instants become empty strings, which fromMap treats as absent when
        // reading back.
        Map<String, String> hash = new HashMap<>();
        hash.put("username", username != null ? username : "");
        hash.put("tokenValue", tokenValue != null ? tokenValue : "");
        hash.put("accessToken", accessToken != null ? accessToken : "");

        // Instant 类型转换为 ISO-8601 字符串存储
        hash.put("createdAt", createdAt != null ? createdAt.toString(): "");
        hash.put("lastUsedAt", lastUsedAt != null ? lastUsedAt.toString() : "");
        hash.put("expiresAt", expiresAt != null ? expiresAt.toString() : "");

        hash.put("accessTokenCount", Integer.toString(accessTokenCount));
        hash.put("usageCount", Integer.toString(usageCount));
        // clientRegistrationId is stored as it is, so a null id puts a null value in the map.
        hash.put("clientRegistrationId", clientRegistrationId);
        hash.put("additionalInfo", additionalInfo != null ? additionalInfo : "");
        return hash;
    }

    /**
     * Holds only the four fields that incrementUsage and incrementAccessTokenUsage change; owner,
     * token value, creation time and expiry are left out.
     */
    public Map<String, String> toUpdateMap() {
        Map<String, String> hash = new HashMap<>();

        // Instant 类型转换为 ISO-8601 字符串存储
        hash.put("lastUsedAt", lastUsedAt != null ? lastUsedAt.toString() : "");
        hash.put("accessTokenCount", Integer.toString(accessTokenCount));
        hash.put("accessToken", accessToken != null ? accessToken : "");
        hash.put("usageCount", Integer.toString(usageCount));
        return hash;
    }

    /**
     * 从 Map 数据创建 RefreshTokenInfo
     * ISO-8601 字符串会自动解析为 Instant
     *
     * @param hash Map 数据
     * @return RefreshTokenInfo 实例
     */
    public static RefreshTokenInfo fromMap(Map<String, Object> hash) {
        // Null or empty input yields null rather than an empty instance, so callers must check for
        // null.
        if (hash == null || hash.isEmpty()) {
            return null;
        }

        RefreshTokenInfoBuilder builder = RefreshTokenInfo.builder();
        // getOrDefault covers only missing keys: a key present with a null value stays null, and
        // any non-String value throws ClassCastException at the cast.
        builder.username((String) hash.getOrDefault("username", ""));
        builder.accessToken((String) hash.getOrDefault("accessToken", ""));
        builder.tokenValue((String) hash.getOrDefault("tokenValue", ""));
        builder.clientRegistrationId((String) hash.getOrDefault("clientRegistrationId", ""));
        builder.additionalInfo((String) hash.getOrDefault("additionalInfo", ""));
        // Instant 类型：从 ISO-8601 字符串解析
        String createdAtStr = (String) hash.get("createdAt");
        if (createdAtStr != null && !createdAtStr.isEmpty()) {
            try {
                builder.createdAt(Instant.parse(createdAtStr));
            } catch (Exception e) {
                // An unparseable creation time falls back to now, so getActiveDays then starts at
                // 0.
                builder.createdAt(Instant.now());
            }
        }

        String lastUsedAtStr = (String) hash.get("lastUsedAt");
        if (lastUsedAtStr != null && !lastUsedAtStr.isEmpty()) {
            try {
                builder.lastUsedAt(Instant.parse(lastUsedAtStr));
            } catch (Exception e) {
            }
        }

        // A missing or unparseable expiry stays null, which isExpired treats as never expired.
        String expiresAtStr = (String) hash.get("expiresAt");
        if (expiresAtStr != null && !expiresAtStr.isEmpty()) {
            try {
                builder.expiresAt(Instant.parse(expiresAtStr));
            } catch (Exception ignored) {
            }
        }

        String accessTokenCountStr = (String) hash.get("accessTokenCount");
        if (accessTokenCountStr != null && !accessTokenCountStr.isEmpty()) {
            try {
                builder.accessTokenCount(Integer.parseInt(accessTokenCountStr));
            } catch (NumberFormatException e) {
                // Non-numeric counts are set to 0; a missing count also ends at 0, the int
                // default.
                builder.accessTokenCount(0);
            }
        }

        String usageCountStr = (String) hash.get("usageCount");
        if (usageCountStr != null && !usageCountStr.isEmpty()) {
            try {
                builder.usageCount(Integer.parseInt(usageCountStr));
            } catch (NumberFormatException e) {
                builder.usageCount(0);
            }
        }
        return builder.build();
    }
}
