package org.selbero.sdk.common.redis;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Redis 缓存工具
 * 对 RedisTemplate 的 Hash、Set 与键操作的简单封装
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class RedisCache {

    // Raw template. Key and value serialization are those of whichever template is passed in.
    private final RedisTemplate redisTemplate;

    public RedisCache(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * 缓存 Map（写入 Hash）
     *
     * @param key     缓存的键值
     * @param dataMap 缓存的数据
     */
    public void setCacheMap(String key, Map<String, ?> dataMap) {
        // A null map writes nothing.
        if (dataMap != null) {
            redisTemplate.opsForHash().putAll(key, dataMap);
        }
    }

    /**
     * 获得缓存的 Map
     *
     * @param key 缓存的键值
     * @return Hash 的全部字段，键不存在时为空 Map
     */
    public Map<String, Object> getCacheMap(String key) {
        HashOperations<String, String, Object> hashOperations = redisTemplate.opsForHash();
        // A missing key gives an empty map, which the fromMap methods turn into null.
        return hashOperations.entries(key);
    }

    /**
     * 设置有效时间
     *
     * @param key     Redis 键
     * @param timeout 超时时间（秒）
     * @return true=设置成功；false=设置失败
     */
    public boolean expire(String key, long timeout) {
        // A null reply from the template counts as false. The same applies to hasKey and
        // deleteObject.
        return Boolean.TRUE.equals(redisTemplate.expire(key, timeout, TimeUnit.SECONDS));
    }

    /**
     * 判断 key 是否存在
     *
     * @param key 键
     * @return true 存在 false 不存在
     */
    public boolean hasKey(String key) {
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    /**
     * 删除单个对象
     *
     * @param key 键
     * @return 是否删除成功
     */
    public boolean deleteObject(String key) {
        return Boolean.TRUE.equals(redisTemplate.delete(key));
    }

    /**
     * 向缓存的 Set 中添加一个成员
     *
     * @param key   缓存键值
     * @param value 成员
     */
    public void setCacheSet(String key, Object value) {
        // Adding a member that is already present changes nothing.
        redisTemplate.opsForSet().add(key, value);
    }

    /**
     * 删除缓存的 Set 中的一个成员
     *
     * @param key   缓存键值
     * @param value 成员
     */
    public void deleteCacheSetValue(String key, Object value) {
        redisTemplate.opsForSet().remove(key, value);
    }
}
