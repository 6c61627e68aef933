/*
 * Authenticates each request from the SDK's own tokens. A valid access token in the configured
 * header is used as is; otherwise a refresh through the refresh cookie is attempted. Any token
 * info that results becomes an OAuth2AuthenticationToken in the security context.
 */
package org.selbero.sdk.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.selbero.sdk.model.token.AccessTokenInfo;
import org.selbero.sdk.service.TokenService;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.web.filter.OncePerRequestFilter;

public class IdpAuthenticationFilter extends OncePerRequestFilter {

    private final TokenService tokenService;

    public IdpAuthenticationFilter(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain)
            throws ServletException, IOException {

        try {

            AccessTokenInfo accessTokenInfo = null;

            // Validation and getAccessTokenInfo read the same header, so the info loaded matches
            // what was validated; the refresh path may also write a new access token header to the
            // response.
            if (tokenService.validateAccessToken(request)) {
                accessTokenInfo = tokenService.getAccessTokenInfo(request);
            } else {
                // accessToken 无效时，尝试使用 refreshToken 刷新
                accessTokenInfo = tokenService.refreshToken(request, response);

            }


            if (accessTokenInfo != null) {
                // Null authorities give an empty authority list and the token is marked
                // authenticated; an empty registration id makes the constructor throw, and the
                // catch below handles that.
                OAuth2AuthenticationToken authentication = new OAuth2AuthenticationToken(tokenService.convertPrincipal(accessTokenInfo), null, accessTokenInfo.getClientRegistrationId());
                SecurityContextHolder.getContext().setAuthentication(authentication);
            }
        } catch (Exception e) {
            // Any failure, including IdP calls during a refresh, is only logged, which leaves the
            // request unauthenticated so the authorization rules reject it.
            logger.error("token 验证失败", e);
        }
        // Sits outside the try, so the chain continues whether or not authentication succeeded.
        filterChain.doFilter(request, response);
    }
}
