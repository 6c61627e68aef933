/*
 * Handles a completed OAuth2 login by issuing the application's own access and refresh tokens for
 * the authenticated name. Both tokens are tagged with the IdP registration id, and the user's
 * attributes are stored as JSON on the access token. The tokens are stored, then returned in a
 * response header and a cookie. Finally the parent handler redirects to the saved request.
 */
package org.selbero.sdk.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.selbero.sdk.model.token.TokenInfo;
import org.selbero.sdk.service.TokenService;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

/**
 * IdP 登录成功处理器
 * 颁发本系统的 Access Token 与 Refresh Token，然后跳转回原请求页面
 */
@Component
public class LoginSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {

    private final TokenService tokenService;
    private final ObjectMapper objectMapper;

    public LoginSuccessHandler(TokenService tokenService, ObjectMapper objectMapper) {
        this.tokenService = tokenService;
        this.objectMapper = objectMapper;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                        Authentication authentication) throws IOException, ServletException {
        // Requires an OAuth2AuthenticationToken; any other Authentication raises
        // ClassCastException here.
        OAuth2AuthenticationToken oAuth2AuthenticationToken = (OAuth2AuthenticationToken) authentication;
        String clientRegistrationId = oAuth2AuthenticationToken.getAuthorizedClientRegistrationId();

        TokenInfo tokenInfo = tokenService.createToken(authentication.getName());
        tokenInfo.getAccessTokenInfo().setClientRegistrationId(clientRegistrationId);
        tokenInfo.getRefreshTokenInfo().setClientRegistrationId(clientRegistrationId);
        // 用户属性存入 additionalInfo，刷新令牌与认证时读取
        tokenInfo.getAccessTokenInfo().setAdditionalInfo(
                objectMapper.writeValueAsString(oAuth2AuthenticationToken.getPrincipal().getAttributes()));

        // Storing comes first, so the tokens exist in storage before the client ever receives
        // them.
        tokenService.storeTokenInfo(tokenInfo);
        // The header and cookie must be set before the parent call below, because the redirect
        // commits the response and later headers would be lost.
        tokenService.setAccessTokenHeader(response, tokenInfo.getAccessTokenInfo().getTokenValue());
        tokenService.setRefreshTokenCookie(response, tokenInfo);

        // Redirects to the saved request, or to the default target when none was saved.
        super.onAuthenticationSuccess(request, response, authentication);
    }
}
