/*
 * Forwards the signed-in user's access token to the identity provider's route service and returns
 * the "data" part of its JSON reply. Spring supplies the authorized client, the handler derives
 * the target URL from the "idp" provider's userinfo URI, calls it through HttpClientUtils, then
 * unwraps the response.
 */
package org.selbero.sdk.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.selbero.sdk.model.base.CommonResult;
import org.selbero.sdk.utils.HttpClientUtils;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2ClientProperties;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.annotation.RegisteredOAuth2AuthorizedClient;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/idp")
@RestController
public class UserController {

    /**
     * Provider settings keyed by name; only the "idp" entry is read, so a missing entry fails each
     * request.
     */
    private final OAuth2ClientProperties oAuth2ClientProperties;
    private final ObjectMapper objectMapper;

    public UserController(OAuth2ClientProperties oAuth2ClientProperties, ObjectMapper objectMapper) {
        this.oAuth2ClientProperties = oAuth2ClientProperties;
        this.objectMapper = objectMapper;
    }

    @GetMapping("/routes")
    public CommonResult<Object> getUserMenu(@RegisteredOAuth2AuthorizedClient OAuth2AuthorizedClient oAuth2AuthorizedClient) throws Exception {

        // Type and value are later joined with a space, so type Bearer and value abc give the
        // header "Bearer abc".
        OAuth2AccessToken.TokenType tokenType = oAuth2AuthorizedClient.getAccessToken().getTokenType();
        String tokenValue = oAuth2AuthorizedClient.getAccessToken().getTokenValue();

        // The routes endpoint lives next to the provider's userinfo endpoint
        String httpResponse = HttpClientUtils.get(
                oAuth2ClientProperties.getProvider()
                                .get("idp").getUserInfoUri().replace("userinfo", "idp/getRouters"),
                Map.of("Authorization", tokenType.getValue() + " " + tokenValue, "Accept", "application/json"));
        // A non-JSON body makes readValue throw, and the exception leaves the handler.
        Map<String, Object> userMap = objectMapper.readValue(httpResponse, Map.class);
        // A reply without "data" still counts as success, with a null payload.
        return CommonResult.success(userMap.get("data"));
    }
}
