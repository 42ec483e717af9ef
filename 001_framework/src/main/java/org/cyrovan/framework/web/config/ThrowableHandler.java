package org.cyrovan.framework.web.config;

import org.cyrovan.framework.code.StatusInfo;
import org.cyrovan.framework.exception.StatusException;

/**
 * 异常转换为状态信息
 */
public final class ThrowableHandler {

    private ThrowableHandler() {
    }

    /**
     * A StatusException keeps its own status; any other throwable is a system error.
     */
    public static StatusInfo handle(Throwable throwable) {
        if (throwable instanceof StatusException) {
            return ((StatusException) throwable).getStatusInfo();
        }
        return StatusInfo.systemError();
    }
}
