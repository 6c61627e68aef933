/*
 * Builds the Redis access beans for the SDK: a String-keyed template whose values are stored as
 * JSON carrying their Java type, so Spring Security and OAuth2 client objects can be written and
 * read back as their concrete classes, and a RedisCache wrapper around a template. Each bean is
 * skipped when the application already defines a bean of the same name.
 */
package org.selbero.sdk.config;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;

import org.selbero.sdk.common.redis.RedisCache;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.security.jackson2.SecurityJackson2Modules;
import org.springframework.security.oauth2.client.jackson2.OAuth2ClientJackson2Module;

@Configuration("SdkRedisConfig")
public class SdkRedisConfig {

    // ==================== Redis配置方案 ====================

    @Bean
    @ConditionalOnMissingBean(name = "sdkRedisTemplate")
    @Lazy
    public RedisTemplate<String, Object> sdkRedisTemplate(
            RedisConnectionFactory connectionFactory, ObjectMapper objectMapper) {

        // Works on a copy so that default typing and the security modules below do not change the
        // application-wide ObjectMapper.
        ObjectMapper redisObjectMapper = objectMapper.copy();

        //重新配置 ObjectMapper
        redisObjectMapper.activateDefaultTyping(LaissezFaireSubTypeValidator.instance,
                ObjectMapper.DefaultTyping.NON_FINAL,
                JsonTypeInfo.As.PROPERTY
        );
        // Default typing above writes a type property for every non-final value; these modules add
        // the mixins that let Spring Security and OAuth2 client types be rebuilt from that JSON.
        redisObjectMapper.registerModules(SecurityJackson2Modules.getModules(getClass().getClassLoader()));
        redisObjectMapper.registerModule(new OAuth2ClientJackson2Module());

        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);

        // 使用String序列化器处理key
        template.setKeySerializer(new StringRedisSerializer());
        template.setHashKeySerializer(new StringRedisSerializer());

        // 重点：继续使用 GenericJackson2JsonRedisSerializer
        GenericJackson2JsonRedisSerializer serializer =
                new GenericJackson2JsonRedisSerializer(redisObjectMapper);

        // Values and hash values share the typed serializer, so anything read back comes out as
        // the class it was written as, not as a plain map.
        template.setValueSerializer(serializer);
        template.setHashValueSerializer(serializer);

        // Initialises the hand-built template once all serializers are set, so it is usable as
        // soon as it is returned.
        template.afterPropertiesSet();
        return template;
    }

    @Bean
    @ConditionalOnMissingBean(name = "redisCache")
    public RedisCache redisCache(@Qualifier("redisTemplate") RedisTemplate redisTemplate) {
        // Wraps the bean qualified as redisTemplate; unlike sdkRedisTemplate, this bean is not
        // lazy.
        return new RedisCache(redisTemplate);
    }


}
