/*
 * Adapts the Redis repository to the name-based OAuth2AuthorizedClientService contract, so both
 * interfaces share one Redis store and key layout. Calls that take a principal name wrap that name
 * in a synthetic Authentication before delegating. The servlet request and response are passed as
 * null because the repository never reads them.
 */
package org.selbero.sdk.service;

import java.util.Collections;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.stereotype.Component;

/**
 * 基于Redis的OAuth2授权客户端服务
 * 实现OAuth2AuthorizedClientService接口，提供OAuth2授权客户端的Redis存储功能
 */
@Component
public class RedisOAuth2AuthorizedClientService implements OAuth2AuthorizedClientService {

    private final RedisOAuth2AuthorizedClientRepository repository;

    public RedisOAuth2AuthorizedClientService(RedisOAuth2AuthorizedClientRepository repository) {
        this.repository = repository;
    }

    @Override
    public <T extends OAuth2AuthorizedClient> T loadAuthorizedClient(String clientRegistrationId, String principalName) {
        // 为principalName创建一个Authentication对象
        Authentication authentication = createAuthentication(principalName);
        // 调用repository的加载方法
        return repository.loadAuthorizedClient(clientRegistrationId, authentication, null);
    }

    @Override
    public void saveAuthorizedClient(OAuth2AuthorizedClient authorizedClient, Authentication principal) {
        // The caller's own Authentication is passed unchanged, so an unauthenticated principal
        // makes the repository skip the save.
        repository.saveAuthorizedClient(authorizedClient, principal, null, null);
    }

    @Override
    public void removeAuthorizedClient(String clientRegistrationId, String principalName) {
        // 为principalName创建一个Authentication对象
        Authentication authentication = createAuthentication(principalName);
        // 调用repository的删除方法
        repository.removeAuthorizedClient(clientRegistrationId, authentication, null, null);
    }

    /**
     * 为给定的用户名创建一个简单的Authentication对象
     */
    private Authentication createAuthentication(String principalName) {
        // The three-argument constructor marks the token as authenticated, which the repository's
        // load and save checks require. With null credentials and no authorities, the token
        // carries only the name.
        return new UsernamePasswordAuthenticationToken(
                principalName,
                null,
                Collections.emptyList());
    }
}
