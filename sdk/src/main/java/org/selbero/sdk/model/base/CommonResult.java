package org.selbero.sdk.model.base;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 通用返回结果
 *
 * @param <T> 数据类型
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CommonResult<T> {

    /**
     * 状态码
     */
    private int code;

    /**
     * 提示信息
     */
    private String msg;

    /**
     * 数据
     */
    private T data;

    /**
     * 成功返回结果
     *
     * @param data 数据
     * @return 成功结果
     */
    public static <T> CommonResult<T> success(T data) {
        // Code 200 with a fixed message. Clients look for "code":200 in the body.
        return new CommonResult<>(200, "操作成功", data);
    }
}
