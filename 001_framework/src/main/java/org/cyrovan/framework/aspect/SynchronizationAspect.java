/*
 * Wraps every method carrying one of the four sync annotations in around advice that serializes
 * calls across nodes through a Redis lock. Each advice method supplies a function that turns the
 * chosen argument into a sync ID; openSync prefixes the method name and hashes the result into the
 * key. wait then takes the lock with set-if-absent, renews its lease on the shared scheduler, runs
 * the method and releases the key in finally. A thread-local set of held keys lets a thread
 * re-enter a key it already holds without locking again.
 */
package org.cyrovan.framework.aspect;

import cn.hutool.core.thread.ThreadUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.cyrovan.framework.annotation.SyncCollection;
import org.cyrovan.framework.annotation.SyncMethod;
import org.cyrovan.framework.annotation.SyncNormal;
import org.cyrovan.framework.annotation.SyncObject;
import org.cyrovan.framework.code.StatusInfo;
import org.cyrovan.framework.exception.StatusException;
import org.cyrovan.framework.logging.Logger;
import org.cyrovan.framework.redis.RedisService;
import org.cyrovan.framework.util.AspectUtil;
import org.cyrovan.framework.util.DigestUtil;
import org.cyrovan.framework.util.GSONUtil;
import org.cyrovan.framework.util.StringUtil;
import org.cyrovan.framework.web.config.ThrowableHandler;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.stereotype.Component;

/**
 * <p>该类为切面实现类，基于Redis的分布式同步注解 </p>
 * <p>封装{@link SyncCollection}{@link SyncMethod}{@link SyncNormal}{@link SyncObject}
 * 处理流程</p>
 * <p>封装AOP的Around方法，对参数进行处理得到同步KEY之后，基于Redis进行分布式同步</p>
 * <p>该模式不建议配合分布式控流使用,当同步入口需要分布式控流时</p>
 */
@Component
@Aspect
@Order(value = 0)
public class SynchronizationAspect {
    /**
     * Used only by noSyncWarning to report an annotation whose argument cannot supply a sync ID.
     */
    private final Logger logger = Logger.newInstance(getClass());
    /**
     * 每隔过期时间的一半对持有的锁进行延期的定时线程池
     * The pool renews leases of locks held on any thread; eight threads serve all annotated calls,
     * so a slow renewal can delay others.
     */
    private final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(8);
    /**
     * 当前线程持有锁的key
     */
    private final ThreadLocal<Set<String>> keys = ThreadLocal.withInitial(HashSet::new);

    /**
     * Redis服务
     */
    @Autowired
    private RedisService redisService;


    /**
     * Builds the key from the name AspectUtil gives for the method plus fun applied to the
     * argument at index, then MD5-hashes it into a fixed-length hex string. A negative index or an
     * empty argument list skips the argument, and a null argument logs a warning; in these cases
     * every call of the method shares one lock.
     */
    private Object openSync(ProceedingJoinPoint point, int index, Function<Object, String> fun,
                            int expire, int timeout, boolean timeoutReturn,
                            boolean timeoutException, boolean ignore) throws Throwable {
        String key = AspectUtil.getMethodName(point);
        Object[] argsArray = point.getArgs();
        if (index >= 0 && argsArray != null && argsArray.length > 0) {
            Object argObj = argsArray[index];
            if (argObj == null) {
                noSyncWarning(point);
            } else {
                key += fun.apply(argObj);
            }
        }
        key = DigestUtil.md5Hex(key);
        return wait(point, key, expire, timeout, timeoutReturn, timeoutException, ignore);
    }

    /**
     * 实现{@link SyncNormal}注解同步实现逻辑
     */
    @Around("@annotation(sync)")
    public Object normal(ProceedingJoinPoint point, SyncNormal sync) throws Throwable {
        // The argument's toString is the sync ID, so a Long 42 and a String "42" produce the same
        // key.
        return openSync(point, sync.index(), Object::toString, sync.expire(),
                sync.timeout(), sync.timeoutReturn(), sync.timeoutException(), sync.ignore());
    }

    /**
     * 实现{@link SyncObject}注解同步实现逻辑
     */
    @Around("@annotation(sync)")
    public Object obj(ProceedingJoinPoint point, SyncObject sync) throws Throwable {
        // The ID is read through getBeanKey from the named fields of the argument's JSON form.
        return openSync(point, sync.index(), arg -> getBeanKey(sync.key(), arg),
                sync.expire(), sync.timeout(), sync.timeoutReturn(), sync.timeoutException(),
                sync.ignore());
    }

    /**
     * 实现{@link SyncCollection}注解同步实现逻辑
     */
    @SuppressWarnings({"rawtypes", "unchecked", "DuplicatedCode"})
    @Around("@annotation(sync)")
    public Object collection(ProceedingJoinPoint point, SyncCollection sync) throws Throwable {
        // Walks the iterator keyIndex + 1 times, so with keyIndex 2 over a, b, c, d the loop stops
        // on c. A null element gives an empty ID, a simple value type or blank key uses toString,
        // and other elements go through getBeanKey. An index outside the collection logs a warning
        // and returns an empty ID, leaving the lock at method scope.
        return openSync(point, sync.index(), (Function) arg -> {
            Collection collection = (Collection) arg;
            int index = sync.keyIndex();
            if (collection.size() > index && index >= 0) {
                Object value = null;
                Iterator<Object> iterator = collection.iterator();
                for (int i = 0; i <= index; i++) {
                    value = iterator.next();
                }
                String keyValue;
                if (value == null) {
                    keyValue = "";
                } else if (BeanUtils.isSimpleValueType(value.getClass()) || StringUtil.isEmpty(sync.key())) {
                    keyValue = value.toString();
                } else {
                    keyValue = getBeanKey(sync.key(), value);
                }
                return keyValue;
            } else {
                noSyncWarning(point);
            }
            return "";
        }, sync.expire(), sync.timeout(), sync.timeoutReturn(), sync.timeoutException(),
                sync.ignore());
    }

    /**
     * 实现{@link SyncMethod}注解同步实现逻辑
     */
    @Around("@annotation(sync)")
    public Object method(ProceedingJoinPoint point, SyncMethod sync) throws Throwable {
        // Index -1 skips argument lookup, so all calls of the method contend for one lock.
        return openSync(point, -1, arg -> "", sync.expire(), sync.timeout(), sync.timeoutReturn(),
                sync.timeoutException(), sync.ignore());
    }

    private void noSyncWarning(ProceedingJoinPoint point) {
        try {
            Method method = AspectUtil.getMethod(point);
            logger.warn("同步锁注解配置错误: {}.{}", method.getDeclaringClass(), method.getName());
        } catch (Exception e) {
            logger.printStackTrace(e);
        }
    }

    /**
     * 同步锁实现逻辑,基于Redis实现
     */
    private Object wait(ProceedingJoinPoint point, String key, int expire, int timeout,
                        boolean timeoutReturn, boolean timeoutException, boolean ignore
    ) throws Throwable {
        if (StringUtil.isEmpty(key)) {
            throw new StatusException(StatusInfo.paramsInvalidError());
        } else if (keys.get().contains(key)) {
            return point.proceed();
        }
        ScheduledFuture<?> future = null;
        // Each lock has its own value, so a node deletes the key only while it still holds it.
        String value = UUID.randomUUID().toString();
        Boolean lock = false;
        try {
            // The deadline and each later check use redisService.getCurrentTime, so with timeout
            // 10000 and start T the loop gives up once that clock passes T + 10000.
            long time = redisService.getCurrentTime();
            long timeoutTime = time + timeout;
            BoundValueOperations<String, String> boundValueOps = redisService
                    .getStringTemplate().boundValueOps(key);
            while (true) {
                lock = boundValueOps.setIfAbsent(value, expire, TimeUnit.MILLISECONDS);
                if (Boolean.TRUE.equals(lock)) {
                    keys.get().add(key);
                    // Renews the lease every expire / 2 ms, so with the 5000 ms default the TTL is
                    // reset to 5000 every 2500 ms while the method runs.
                    future = scheduledExecutor.scheduleAtFixedRate(() -> {
                        if (boundValueOps.getExpire() != null) {
                            boundValueOps.expire(expire, TimeUnit.MILLISECONDS);
                        }
                    }, expire / 2, expire / 2, TimeUnit.MILLISECONDS);
                    return point.proceed();
                }
                // With ignore set, a lock held elsewhere returns null at once without running the
                // method, whatever the timeout flags say.
                if (ignore) {
                    return null;
                }

                // The deadline is checked only when a timeout flag is set; timeoutReturn wins and
                // returns null, otherwise a sync-timeout StatusException is thrown.
                if (timeoutException || timeoutReturn) {
                    long currentTime = redisService.getCurrentTime();
                    if (timeoutTime < currentTime) {
                        if (timeoutReturn) {
                            return null;
                        }
                        throw new StatusException(StatusInfo.syncTimeoutError());
                    }
                    ThreadUtil.sleep(5L);
                } else {
                    Long expireTime = boundValueOps.getExpire();
                    if (expireTime != null) {
                        // 能取到KEY的过期时间时，等待5ms后重试
                        ThreadUtil.sleep(5L);
                    }
                }
            }
        } catch (Throwable throwable) {
            // Every Throwable, including the method's own and the timeout error above, is rethrown
            // as a StatusException built by ThrowableHandler.handle, keeping the original as
            // cause.
            throw new StatusException(ThrowableHandler.handle(throwable), throwable);
        } finally {
            if (future != null) {
                future.cancel(true);
            }
            // Only the holder deletes the key, and only while it still holds the value. Cancelling
            // the renewal first stops it from re-extending a deleted key.
            if (Boolean.TRUE.equals(lock)) {
                redisService.delete(key, value);
            }
            // Removing the key lets a later call on this thread lock again instead of being
            // treated as re-entry.
            keys.get().remove(key);
        }
    }

    /**
     * Serializes the bean to JSON with GSONUtil, splits name on '|' and appends each part's node
     * value with no separator, so "orderId|userId" yields the orderId value followed by the userId
     * value.
     */
    private String getBeanKey(String name, Object value) {
        JsonElement root = JsonParser.parseString(GSONUtil.obj2Json(value));
        if (root == null) {
            return null;
        }
        JsonObject element = root.getAsJsonObject();
        if (element == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        String[] keyParts = name.split("\\|");
        for (String key : keyParts) {
            result.append(GSONUtil.getJsonNodeValue(element, key));
        }
        return result.toString();
    }
}
