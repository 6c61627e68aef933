/*
 * Pairs an access token's info with its refresh token's info in one serializable value object with
 * no logic.
 */
package org.selbero.sdk.model.token;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TokenInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private AccessTokenInfo accessTokenInfo;

    private RefreshTokenInfo refreshTokenInfo;
}
