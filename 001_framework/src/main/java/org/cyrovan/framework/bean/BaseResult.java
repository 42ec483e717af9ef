/*
 * Carries a status code, a message and a payload back to callers; the result counts as a success
 * only when the code equals StatusInfo.SUCCESS.
 */
package org.cyrovan.framework.bean;

import lombok.Data;

import org.cyrovan.framework.code.StatusInfo;

/**
 * 接口统一返回值
 */
@Data
public class BaseResult<T> {

    private int code;

    private String message;

    private T data;

    public boolean isSuccess() {
        return code == StatusInfo.SUCCESS;
    }
}
