/*
 * Serves as the authentication principal built from IdP user data. It exposes username and data
 * permission as its attributes, grants no authorities, and names itself by username. Jackson
 * ignores unknown properties, so extra IdP fields do not fail deserialization.
 */
package org.selbero.sdk.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.core.user.OAuth2User;

/**
 * 登录用户信息
 * 由 IdP 的用户信息转换而来，作为认证主体
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfo implements OAuth2User {

    /**
     * 用户名（IdP 的 user-name-attribute）
     */
    private String username;

    /**
     * 数据权限
     */
    private DataPermission dataPermission;

    @Override
    public Map<String, Object> getAttributes() {
        // Builds a new map on every call, so changes to it do not reach the object.
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("username", username);
        attributes.put("dataPermission", dataPermission);
        return attributes;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return Collections.emptyList();
    }

    /**
     * 主体名称，与登录时保存 IdP 授权客户端所用的名称一致
     */
    @Override
    public String getName() {
        // Login uses this name for the authorized client and for issuing tokens.
        return username;
    }
}
