/*
 * Wires the SDK's single security filter chain, in which every request must be authenticated.
 * Authentication comes from the SDK's opaque access token or refresh cookie, checked by
 * IdpAuthenticationFilter, from OAuth2 login against the IdP, or from a JWT bearer token verified
 * against the IdP's key set. Login stores authorized clients through the injected repository and
 * client service and ends in the SDK's success handler, while logout goes through the IdP logout
 * handler. Method-level security annotations are switched on as well.
 */
package org.selbero.sdk.config;

import org.selbero.sdk.filter.IdpAuthenticationFilter;
import org.selbero.sdk.handler.LoginSuccessHandler;
import org.selbero.sdk.handler.LogoutIdpSuccessHandler;
import org.selbero.sdk.handler.RedirectHandler;
import org.selbero.sdk.service.RedisOAuth2AuthorizedClientService;
import org.selbero.sdk.service.TokenService;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2ClientProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizedClientRepository;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

@EnableWebSecurity
@EnableMethodSecurity(prePostEnabled = true, securedEnabled = true)
@EnableConfigurationProperties(OAuth2ClientProperties.class)
@Configuration
public class SecurityConfig {


    /**
     * Handlers and token services that are used only while the chain is built in
     * securityFilterChain.
     */
    private final LoginSuccessHandler loginSuccessHandler;
    private final OAuth2AuthorizedClientRepository oAuth2AuthorizedClientRepository;
    private final RedisOAuth2AuthorizedClientService redisOAuth2AuthorizedClientService;
    private final TokenService tokenService;
    private final LogoutIdpSuccessHandler logoutIdpSuccessHandler;
    private final RedirectHandler redirectHandler;

    /**
     * All collaborators are injected beans; the constructor only stores them.
     */
    public SecurityConfig(LoginSuccessHandler loginSuccessHandler, OAuth2AuthorizedClientRepository oAuth2AuthorizedClientRepository, RedisOAuth2AuthorizedClientService redisOAuth2AuthorizedClientService, TokenService tokenService, LogoutIdpSuccessHandler logoutIdpSuccessHandler, RedirectHandler redirectHandler) {
        this.loginSuccessHandler = loginSuccessHandler;
        this.oAuth2AuthorizedClientRepository = oAuth2AuthorizedClientRepository;

        this.redisOAuth2AuthorizedClientService = redisOAuth2AuthorizedClientService;
        this.tokenService = tokenService;
        this.logoutIdpSuccessHandler = logoutIdpSuccessHandler;

        this.redirectHandler = redirectHandler;
    }

    /**
     * The JwtDecoder parameter is the bean declared below, and the resource server's JWT support
     * picks that bean up for bearer tokens.
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, JwtDecoder jwtDecoder) throws Exception {

        // The IdP filter is placed before UsernamePasswordAuthenticationFilter, so the security
        // context it fills exists before the authenticated() rule is checked. The CSRF exemption
        // calls the same TokenService lookups as the filter, so an exempted request queries the
        // token stores for CSRF and then again in the filter.
        http
                // 启用 CSRF 保护；携带有效 Access Token 请求头或 Refresh Token Cookie（SameSite=Strict）的请求无法跨站伪造，不做校验
                .csrf(csrf -> csrf.ignoringRequestMatchers(request ->
                        tokenService.validateAccessToken(request) || tokenService.getRefreshTokenInfo(request) != null))

                // 配置授权规则
                .authorizeHttpRequests(authorize -> authorize
                        .anyRequest().authenticated()
                )
                .oauth2Login(oauth2 -> oauth2
                        .authorizationEndpoint(authorization -> authorization
                                .authorizationRedirectStrategy(redirectHandler))
                        .successHandler(loginSuccessHandler)
                        .authorizedClientRepository(oAuth2AuthorizedClientRepository)
                        .authorizedClientService(redisOAuth2AuthorizedClientService)
                )
                // 配置异常处理
                .exceptionHandling(Customizer.withDefaults())

                .addFilterBefore(new IdpAuthenticationFilter(tokenService), UsernamePasswordAuthenticationFilter.class)
                .oauth2ResourceServer(resource -> resource.jwt(Customizer.withDefaults()))

                .logout(logout -> logout
                        .logoutSuccessHandler(logoutIdpSuccessHandler)
                )
        ;


        return http.build();
    }

    /**
     * Verifies JWT signatures with keys fetched from the JWK set URI of the provider registered
     * under the key idp in the OAuth2 client properties.
     */
    @Bean
    public JwtDecoder jwtDecoder(OAuth2ClientProperties oAuth2ClientProperties) {
        // 创建 RestTemplate
        RestOperations rest = new RestTemplate();

        // If no provider named idp is configured, get returns null and creating this bean fails
        // with a NullPointerException at startup.
        return NimbusJwtDecoder.withJwkSetUri(oAuth2ClientProperties.getProvider().get("idp").getJwkSetUri())
                .restOperations(rest)
                .build();
    }
}
