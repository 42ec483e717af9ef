package org.cyrovan.framework.annotation;

/**
 * 同步注解{@link SyncCollection}{@link SyncMethod}
 * {@link SyncNormal}{@link SyncObject}配置项初始参数
 */
public final class SyncConstants {
    /**
     * 防止误调用该类
     */
    private SyncConstants() {
    }

    /**
     * 过期时间(单位：毫秒) 默认5秒钟
     */
    public static final int EXPIRE = 5 * 1000;

    /**
     * 分布式锁等待时长(单位：毫秒), 默认10秒
     */
    public static final int TIMEOUT = 10 * 1000;

    /**
     * 分布式锁等待时间超时，是否抛出异常, 默认抛出异常，但是当{@link #TIMEOUT_RETURN}
     * 设置为true时,则不抛出异常
     */
    public static final boolean TIMEOUT_EXCEPTION = true;

    /**
     * <p>分布式锁等待时间超时后，是否不执行业务逻辑代码，直接返回null，
     * 极其不推荐设置该参数为true</p>
     * <p>使用时需慎重考虑!!!</p>
     */
    public static final boolean TIMEOUT_RETURN = false;
}
