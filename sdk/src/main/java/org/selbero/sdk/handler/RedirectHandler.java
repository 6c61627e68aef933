/*
 * Sends the browser a redirect to the URL exactly as given, using the servlet sendRedirect with no
 * context path added. The result is a 302 to the IdP authorization address.
 */
package org.selbero.sdk.handler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.web.RedirectStrategy;
import org.springframework.stereotype.Component;

/**
 * 授权端点的重定向策略
 * 将浏览器重定向到 IdP 的授权地址
 */
@Component
public class RedirectHandler implements RedirectStrategy {

    @Override
    public void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
        response.sendRedirect(url);
    }
}
