/*
 * Runtime exception that carries a StatusInfo and uses its message as the exception message, so
 * logs and handlers show the same text; ThrowableHandler takes the status back out of it.
 */
package org.cyrovan.framework.exception;

import org.cyrovan.framework.bean.BaseResult;
import org.cyrovan.framework.code.StatusInfo;

/**
 * 携带状态码与提示信息的业务异常
 */
public class StatusException extends RuntimeException {

    private final StatusInfo statusInfo;

    public StatusException(StatusInfo statusInfo) {
        super(statusInfo.getMessage());
        this.statusInfo = statusInfo;
    }

    public StatusException(StatusInfo statusInfo, Throwable cause) {
        super(statusInfo.getMessage(), cause);
        this.statusInfo = statusInfo;
    }

    /**
     * A failed result of another service keeps its code and message.
     */
    public StatusException(BaseResult<?> result) {
        // Copies the code and message into a new StatusInfo, so a later change to the result
        // leaves this exception as it was.
        this(new StatusInfo(result.getCode(), result.getMessage()));
    }

    public StatusInfo getStatusInfo() {
        return statusInfo;
    }

    public int getCode() {
        return statusInfo.getCode();
    }
}
