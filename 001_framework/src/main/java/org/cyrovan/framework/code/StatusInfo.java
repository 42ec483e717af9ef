/*
 * Pairs an HTTP-style status code with a message. Each static factory builds a fresh instance, so
 * setAnyMessage can change the text of one result without changing any other. StatusException
 * carries these values, and ThrowableHandler reads them back out.
 */
package org.cyrovan.framework.code;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 状态码与提示信息，每次调用静态方法都返回新的实例
 */
@Data
@AllArgsConstructor
public class StatusInfo {

    /** 成功 */
    public static final int SUCCESS = 200;

    /**
     * BaseResult.isSuccess compares this code with SUCCESS (200), so none of the factory codes
     * from 400 to 503 counts as a success.
     */
    private int code;

    private String message;

    /**
     * 参数错误
     */
    public static StatusInfo paramsInvalidError() {
        return new StatusInfo(400, "参数错误");
    }

    /**
     * 数据不存在
     */
    public static StatusInfo dataNotExistError() {
        return new StatusInfo(404, "数据不存在");
    }

    /**
     * 不支持的操作
     */
    public static StatusInfo notSupported() {
        return new StatusInfo(405, "不支持的操作");
    }

    /**
     * 同步锁等待超时
     */
    public static StatusInfo syncTimeoutError() {
        return new StatusInfo(408, "同步锁等待超时");
    }

    /**
     * 系统异常
     */
    public static StatusInfo systemError() {
        return new StatusInfo(500, "系统异常");
    }

    /**
     * 数据访问失败
     */
    public static StatusInfo dataAccessFailed() {
        return new StatusInfo(503, "数据访问失败");
    }

    /**
     * Replaces the message and returns this, so it can follow a factory method.
     */
    public StatusInfo setAnyMessage(String message) {
        this.message = message;
        return this;
    }
}
