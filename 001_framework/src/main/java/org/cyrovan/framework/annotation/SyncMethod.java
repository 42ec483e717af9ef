package org.cyrovan.framework.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>基于Redis的分布式同步注解</p>
 * <p>Redis的KEY前缀：同步和ID，都在当前方法加锁，直到方法执行结束之后才释放锁</p>
 * <p>与{@link SyncNormal}{@link SyncObject}{@link SyncCollection}区别在于
 * KEY只由方法决定，与参数无关</p>
 * <p>该模式不建议配合分布式控流使用,当同步入口需要分布式控流时</p>
 * <p>配置参数信息参考{@link SyncConstants}</p>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface SyncMethod {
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
