package org.cyrovan.framework.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>基于Redis的分布式同步注解</p>
 * <p>Redis的KEY前缀：同步和ID，都在方法调用开始加的锁，直到方法执行结束之后才释放锁</p>
 * <p>获取的索引的数据，使用toString的方式做为同步ID.如果有传入流水号（时间戳）
 * 的情况下，应该使用此注解，然后直接使用toString方式，获取流水号的实际数据，然后再进行同步</p>
 * <p>该模式不建议配合分布式控流使用,当同步入口需要分布式控流时</p>
 * <p>配置参数信息参考{@link SyncConstants}</p>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface SyncNormal {
    /**
     * 方法中的第几个参数为方法同步ID
     */
    int index() default 0;

    /**
     * 过期时间(单位：毫秒) 默认5秒钟
     */
    int expire() default SyncConstants.EXPIRE;

    /**
     * 分布式锁等待时长(单位：毫秒), 默认10秒
     */
    int timeout() default SyncConstants.TIMEOUT;

    /**
     * 分布式锁等待时间超时，是否抛出异常, 默认抛出异常，但是当{@link #timeoutReturn()}
     * 设置为true时,则不抛出异常
     */
    boolean timeoutException() default SyncConstants.TIMEOUT_EXCEPTION;

    /**
     * <p>分布式锁等待时间超时后，是否不执行业务逻辑代码，直接返回null，
     * 极其不推荐设置该参数为true</p>
     * <p>使用时需慎重考虑!!!</p>
     */
    boolean timeoutReturn() default SyncConstants.TIMEOUT_RETURN;

    /**
     * 获取锁失败时是否不等待，直接返回null
     */
    boolean ignore() default false;
}
