/*
 * Tests the conversion of AccessTokenInfo and RefreshTokenInfo to and from the string maps stored
 * in Redis. An empty or null map gives null, and a full token round-trips to an equal object.
 * Unparsable numbers and dates fall back to defaults instead of throwing, and expiry alone decides
 * validity.
 */
package org.selbero.sdk.model.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 令牌信息与 Redis Hash 之间的转换规则
 */
class TokenInfoMapTest {

    @Test
    void emptyMapGivesNoToken() {
        assertNull(AccessTokenInfo.fromMap(new HashMap<>()));
        assertNull(RefreshTokenInfo.fromMap(new HashMap<>()));
        // Null input is checked only for AccessTokenInfo.
        assertNull(AccessTokenInfo.fromMap(null));
    }

    @Test
    void storedTokensReadBackUnchanged() {
        Instant now = Instant.now();
        AccessTokenInfo access = AccessTokenInfo.builder().tokenValue("a").username("alice").issuedAt(now)
                .expiresAt(now.plusSeconds(60)).refreshTokenId("r").additionalInfo("{}")
                .clientRegistrationId("idp").build();
        RefreshTokenInfo refresh = RefreshTokenInfo.builder().tokenValue("r").username("alice").accessToken("a")
                .createdAt(now).expiresAt(now.plusSeconds(60)).accessTokenCount(2).usageCount(1)
                .clientRegistrationId("idp").additionalInfo("{}").build();

        // Copying into a HashMap matches fromMap's Map<String, Object> parameter. Equality uses
        // the Lombok equals over all fields, so every field must survive the round trip.
        assertEquals(access, AccessTokenInfo.fromMap(new HashMap<>(access.toMap())));
        assertEquals(refresh, RefreshTokenInfo.fromMap(new HashMap<>(refresh.toMap())));
    }

    @Test
    void unparsableNumbersAndDatesFallBack() {
        // The same map feeds both readers, and each one ignores the keys it does not use.
        Map<String, Object> hash = new HashMap<>();
        hash.put("tokenValue", "r");
        hash.put("createdAt", "yesterday");
        hash.put("lastUsedAt", "never");
        hash.put("expiresAt", "soon");
        hash.put("issuedAt", "today");
        hash.put("usageCount", "x");
        hash.put("accessTokenCount", "y");

        RefreshTokenInfo refresh = RefreshTokenInfo.fromMap(hash);
        // For the refresh token, an unparsable createdAt still yields a non-null value. lastUsedAt
        // and expiresAt become null, and both counts fall back to 0.
        assertNotNull(refresh.getCreatedAt());
        assertNull(refresh.getLastUsedAt());
        assertNull(refresh.getExpiresAt());
        assertEquals(0, refresh.getUsageCount());
        assertEquals(0, refresh.getAccessTokenCount());
        // A null expiry counts as valid, the same rule AccessTokenInfo.isValid follows.
        assertTrue(refresh.isValid());

        AccessTokenInfo access = AccessTokenInfo.fromMap(hash);
        assertNull(access.getIssuedAt());
        assertNull(access.getExpiresAt());
    }

    @Test
    void expiredTokensAreInvalid() {
        // Times one second in the past and sixty seconds in the future fall clearly on each side
        // of the strictly-after check.
        Instant past = Instant.now().minusSeconds(1);
        Instant future = Instant.now().plusSeconds(60);

        assertFalse(AccessTokenInfo.builder().expiresAt(past).build().isValid());
        assertTrue(AccessTokenInfo.builder().expiresAt(future).build().isValid());
        assertFalse(RefreshTokenInfo.builder().expiresAt(past).build().isValid());
        assertTrue(RefreshTokenInfo.builder().expiresAt(future).build().isValid());
    }
}
