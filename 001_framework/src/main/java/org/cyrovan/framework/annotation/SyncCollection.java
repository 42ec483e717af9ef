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
 * <p>获取的集合索引的数据，使用获取key.的index索引方式，当key为空时，
 * 则直接获取index所处位置的元素，通过toString方法转为<code>String</code></p>
 * <p>当集合keyIndex超出集合的范围时，只记录警告日志，并以方法为粒度加锁</p>
 * <p>该模式不建议配合分布式控流使用,当同步入口需要分布式控流时</p>
 * <p>配置参数信息参考{@link SyncConstants}</p>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface SyncCollection {
    /**
     * 方法中的第几个参数为方法同步ID
     */
    int index() default 0;

    /**
     * <p>获取上一步index参数值之后，根据key获取其中的同步ID.</p>
     * <p>当key为空时，直接使用元素值(keyIndex >= 0 && keyIndex < size)，
     * 为同步ID.</p>
     * <p>在数据转换为ID时根据key.使用正则表达式|获取多个ID</p>
     * <p>不为空时默认为JSON格式</p>
     */
    String key() default "";
    /**
     * 集合中用作同步ID的元素位置， 索引从0开始
     */
    int keyIndex() default 0;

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
