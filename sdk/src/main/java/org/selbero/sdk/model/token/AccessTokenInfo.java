/*
 * Holds one application access token and converts it to and from a flat string map for a Redis
 * hash. toMap always writes all seven fields, turning nulls into empty strings and Instants into
 * ISO-8601 text. fromMap reverses this, so a null string field reads back as an empty string.
 * Empty or unparsable times read back as null. isValid treats a missing expiry as never expiring.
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
 * Access Token 信息实体
 * 存储 Access Token 的颁发、过期时间及关联的 Refresh Token 与用户信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AccessTokenInfo {

    /**
     * Access Token 值
     */
    private String tokenValue;

    /**
     * 关联的用户名
     */
    private String username;

    /**
     * 颁发时间（Instant）
     */
    private Instant issuedAt;

    /**
     * 过期时间（Instant）
     */
    private Instant expiresAt;

    /**
     * 关联的 Refresh Token
     */
    private String refreshTokenId;

    /**
     * 额外信息（用户属性的 JSON 字符串）
     */
    private String additionalInfo;

    /**
     * 访问的平台标识
     */
    private String clientRegistrationId;

    /**
     * 检查 Access Token 是否有效（未过期）
     *
     * @return 如果有效返回 true，否则返回 false
     */
    public boolean isValid() {
        // Only a moment strictly after expiresAt is invalid; an expiry equal to now still passes.
        // For example, an expiry one second ago gives false.
        return expiresAt == null || !Instant.now().isAfter(expiresAt);
    }

    /**
     * 转换为 Map
     * Instant 类型会转换为 ISO-8601 字符串
     *
     * @return Map 表示
     */
    public Map<String, String> toMap() {
        // Every key is written even when the value is null, so a stored hash always has the same
        // seven fields.
        Map<String, String> hash = new HashMap<>();
        hash.put("tokenValue", tokenValue != null ? tokenValue : "");
        hash.put("username", username != null ? username : "");
        // Instant.toString gives ISO-8601 text, which Instant.parse in fromMap reads back to the
        // same instant, including nanoseconds.
        hash.put("issuedAt", issuedAt != null ? issuedAt.toString() : "");
        hash.put("expiresAt", expiresAt != null ? expiresAt.toString() : "");
        hash.put("refreshTokenId", refreshTokenId != null ? refreshTokenId : "");
        hash.put("additionalInfo", additionalInfo != null ? additionalInfo : "");
        hash.put("clientRegistrationId", clientRegistrationId != null ? clientRegistrationId : "");
        return hash;
    }

    /**
     * 从 Map 数据创建 AccessTokenInfo
     * ISO-8601 字符串会自动解析为 Instant
     *
     * @param hash Map 数据
     * @return AccessTokenInfo 实例
     */
    public static AccessTokenInfo fromMap(Map<String, Object> hash) {
        // A missing Redis key reads as an empty hash, so a token that is not stored becomes null.
        if (hash == null || hash.isEmpty()) {
            return null;
        }

        AccessTokenInfoBuilder builder = AccessTokenInfo.builder();
        // Absent keys default to an empty string. A present value that is not a String raises
        // ClassCastException.
        builder.tokenValue((String) hash.getOrDefault("tokenValue", ""));
        builder.username((String) hash.getOrDefault("username", ""));
        builder.refreshTokenId((String) hash.getOrDefault("refreshTokenId", ""));
        builder.additionalInfo((String) hash.getOrDefault("additionalInfo", ""));
        builder.clientRegistrationId((String) hash.getOrDefault("clientRegistrationId", ""));
        // Instant 类型：从 ISO-8601 字符串解析
        String issuedAtStr = (String) hash.get("issuedAt");
        if (issuedAtStr != null && !issuedAtStr.isEmpty()) {
            // A parse failure is swallowed and leaves the field null rather than failing the whole
            // read. For example, "today" gives a null issuedAt.
            try {
                builder.issuedAt(Instant.parse(issuedAtStr));
            } catch (Exception ignored) {
            }
        }

        String expiresAtStr = (String) hash.get("expiresAt");
        if (expiresAtStr != null && !expiresAtStr.isEmpty()) {
            try {
                builder.expiresAt(Instant.parse(expiresAtStr));
            } catch (Exception ignored) {
            }
        }
        return builder.build();
    }
}
