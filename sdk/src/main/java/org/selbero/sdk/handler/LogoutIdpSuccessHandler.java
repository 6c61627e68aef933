/*
 * Finishes logout by handing the request and response to TokenService, which revokes the tokens
 * the request carries and clears the refresh cookie. It then writes a JSON success result with
 * code 200 and null data instead of redirecting.
 */
package org.selbero.sdk.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.selbero.sdk.model.base.CommonResult;
import org.selbero.sdk.service.TokenService;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.stereotype.Component;

/**
 * 退出成功处理器
 * 撤销当前请求的 Access Token 与 Refresh Token，清除 Cookie，返回 JSON
 */
@Component
public class LogoutIdpSuccessHandler implements LogoutSuccessHandler {

    private final TokenService tokenService;
    private final ObjectMapper objectMapper;

    public LogoutIdpSuccessHandler(TokenService tokenService, ObjectMapper objectMapper) {
        this.tokenService = tokenService;
        this.objectMapper = objectMapper;
    }

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response,
                                Authentication authentication) throws IOException {
        // Runs before the body is written, since it sets a cookie header that must go out before
        // the response commits.
        tokenService.revokeToken(request, response);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // UTF-8 is set so that the Chinese success message in CommonResult encodes correctly.
        response.setCharacterEncoding("UTF-8");
        objectMapper.writeValue(response.getWriter(), CommonResult.success(null));
    }
}
