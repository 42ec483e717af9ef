/*
 * Tests the Redis lock behind the SyncNormal, SyncObject, SyncCollection and SyncMethod
 * annotations by calling a proxied bean from two threads and measuring how many calls ran at once.
 * LockedBean.work counts the calls in progress and records the peak in most. together resets that
 * peak, runs both calls in parallel and returns it, so 1 means the calls ran one after the other
 * and 2 means they overlapped. Other checks take a snapshot of the Redis keys before, during and
 * after a call to show when a lock key exists. They also cover timeout, null return on timeout,
 * ignore, nested calls and a lapsed lease.
 */
package org.cyrovan.framework.aspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import org.cyrovan.framework.annotation.SyncCollection;
import org.cyrovan.framework.annotation.SyncMethod;
import org.cyrovan.framework.annotation.SyncNormal;
import org.cyrovan.framework.annotation.SyncObject;
import org.cyrovan.framework.code.StatusInfo;
import org.cyrovan.framework.exception.StatusException;
import org.cyrovan.framework.redis.RedisService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;

/**
 * The Redis lock of the Sync annotations, through the aspect that the auto-configuration
 * registers, against redis-server on 127.0.0.1:6379.
 */
@SpringBootTest(classes = SynchronizationAspectTest.App.class,
        properties = {"spring.redis.host=127.0.0.1", "spring.redis.port=6379"})
class SynchronizationAspectTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
        @Bean
        LockedBean lockedBean() {
            return new LockedBean();
        }
    }

    @AllArgsConstructor
    static class Item {
        String id;
        String type;
        String note;
    }

    static class LockedBean {
        // static: the bean is reached through its CGLIB proxy
        static final AtomicInteger running = new AtomicInteger();
        static final AtomicInteger most = new AtomicInteger();

        String work(long millis) {
            // accumulateAndGet with max keeps the highest number of calls that were inside work at
            // the same moment; two overlapping calls raise it to 2.
            most.accumulateAndGet(running.incrementAndGet(), Math::max);
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // The decrement sits in finally, so an interrupted sleep still leaves the running
                // count correct for the next measurement.
                running.decrementAndGet();
            }
            return "done";
        }

        @SyncNormal
        public String normal(String id) {
            return work(300);
        }

        /**
         * The assertions show the lock following id and type: items (1,t,x) and (1,t,y) wait for
         * each other, while (1,u,x) runs alongside them, and note plays no part.
         */
        @SyncObject(key = "id|type")
        public String object(Item item) {
            return work(300);
        }

        @SyncCollection(keyIndex = 1)
        public String collection(List<String> ids) {
            return work(300);
        }

        @SyncCollection(keyIndex = 1, key = "id")
        public String collectionKey(List<Item> items) {
            return work(300);
        }

        /**
         * The assertions show that the lock ignores the arguments here: method(a) and method(b)
         * still run one after the other.
         */
        @SyncMethod
        public String method(String id) {
            return work(300);
        }

        /**
         * The lease is 300 ms against 1000 ms of work; the test checks that the key stays while
         * the call runs and is gone afterwards.
         */
        @SyncNormal(expire = 300)
        public String slow(String id) {
            return work(1000);
        }

        @SyncNormal
        public String failing(String id) {
            throw new IllegalStateException("boom");
        }

        /**
         * Waits 200 ms for the lock; a caller that does not get it receives a StatusException with
         * the sync timeout code.
         */
        @SyncNormal(timeout = 200)
        public String timeout(String id, long millis) {
            return work(millis);
        }

        /**
         * With timeoutReturn, a caller that waited out the 200 ms gets null instead of an
         * exception.
         */
        @SyncNormal(timeout = 200, timeoutReturn = true)
        public String timeoutReturn(String id, long millis) {
            return work(millis);
        }

        /**
         * With ignore, a caller that finds the lock taken returns null at once instead of waiting.
         */
        @SyncNormal(ignore = true)
        public String ignore(String id, long millis) {
            return work(millis);
        }

        @SyncNormal(timeout = 1000)
        public String reenter(String id, LockedBean self) {
            // Called with self, this locks r, calls normal under another key, then calls reenter
            // on r again from the same thread, which must not wait for its own lock; the result is
            // "done" followed by "in".
            return self == null ? "in" : self.normal("other") + self.reenter(id, null);
        }

        @SyncNormal
        public String lapse(String id, Runnable during) {
            // during runs while the lock is held, so the test can overwrite the key's value the
            // way another node would.
            during.run();
            return "done";
        }
    }

    @Autowired
    private LockedBean bean;

    @Autowired
    private RedisService redisService;

    /** Runs both calls at once and tells how many ran together at most. */
    private int together(Runnable first, Runnable second) {
        LockedBean.most.set(0);
        // Each call runs on a thread of its own, and join waits for both calls before the peak is
        // read.
        CompletableFuture.allOf(CompletableFuture.runAsync(first), CompletableFuture.runAsync(second)).join();
        return LockedBean.most.get();
    }

    private Set<String> redisKeys() {
        // KEYS * lists every key in the database, so the tests compare snapshots rather than
        // expecting an empty store.
        return new HashSet<>(redisService.getStringTemplate().keys("*"));
    }

    @Test
    void callsWithTheSameKeyRunOneAfterTheOther() throws Exception {
        // The same id makes the calls run one after the other (1), and different ids let them
        // overlap (2).
        assertEquals(1, together(() -> bean.normal("a"), () -> bean.normal("a")));
        assertEquals(2, together(() -> bean.normal("a"), () -> bean.normal("b")));

        assertEquals(1, together(() -> bean.object(new Item("1", "t", "x")), () -> bean.object(new Item("1", "t", "y"))));
        assertEquals(2, together(() -> bean.object(new Item("1", "t", "x")), () -> bean.object(new Item("1", "u", "x"))));

        // Lists that share their second element wait for each other, while lists that share only
        // their first element overlap.
        assertEquals(1, together(() -> bean.collection(Arrays.asList("x", "a")), () -> bean.collection(Arrays.asList("y", "a"))));
        assertEquals(2, together(() -> bean.collection(Arrays.asList("x", "a")), () -> bean.collection(Arrays.asList("x", "b"))));
        // Lists whose second items share id 2 wait for each other even with different types, while
        // lists that share only id 1 in their first items overlap.
        assertEquals(1, together(() -> bean.collectionKey(Arrays.asList(new Item("1", "t", ""), new Item("2", "t", ""))),
                () -> bean.collectionKey(Arrays.asList(new Item("3", "t", ""), new Item("2", "u", "")))));
        assertEquals(2, together(() -> bean.collectionKey(Arrays.asList(new Item("1", "t", ""), new Item("2", "t", ""))),
                () -> bean.collectionKey(Arrays.asList(new Item("1", "t", ""), new Item("3", "t", "")))));

        assertEquals(1, together(() -> bean.method("a"), () -> bean.method("b")));

        // the lease of 300 ms is renewed while the call runs 1000 ms, and the key goes after
        Set<String> before = redisKeys();
        CompletableFuture<String> slow = CompletableFuture.supplyAsync(() -> bean.slow("s"));
        // 700 ms is past the 300 ms lease but before the 1000 ms call ends, so any key seen at
        // this point was kept beyond its first lease.
        Thread.sleep(700);
        Set<String> during = redisKeys();
        during.removeAll(before);
        // Exactly one new key exists: the lock taken by slow("s").
        assertEquals(1, during.size());
        assertEquals("done", slow.get());
        // No key exists beyond those present before, so the lock was removed when the call ended.
        assertTrue(before.containsAll(redisKeys()));

        // a failing method reaches the caller as StatusException and leaves no key
        StatusException failure = assertThrows(StatusException.class, () -> bean.failing("f"));
        // The IllegalStateException reaches the caller as the cause of the StatusException, with
        // its message kept.
        assertEquals("boom", failure.getCause().getMessage());
        assertTrue(before.containsAll(redisKeys()));
    }

    @Test
    void aNestedCallKeepsTheOuterLockAndOnlyTheHolderDeletesTheKey() {
        // the outer key is still this thread's after an inner call under another key
        assertEquals("donein", bean.reenter("r", bean));

        // a lease that lapsed and that another node took is left to that node
        Set<String> before = redisKeys();
        String[] key = new String[1];
        assertEquals("done", bean.lapse("l", () -> {
            Set<String> during = redisKeys();
            during.removeAll(before);
            // At this point the only new key is the lock held by lapse("l").
            key[0] = during.iterator().next();
            // Overwriting the value makes the lock look as if another holder had taken it, so the
            // assertion after the call expects the key to survive.
            redisService.getStringTemplate().opsForValue().set(key[0], "other node");
        }));
        assertEquals("other node", redisService.getStringTemplate().opsForValue().get(key[0]));
        // Removed here by the test, because the lock's holder leaves a key whose value it no
        // longer owns.
        redisService.delete(key[0]);
    }

    @Test
    void aCallThatCannotTakeTheLockTimesOutReturnsNullOrGivesUp() throws Exception {
        CompletableFuture<?> holders = CompletableFuture.allOf(
                CompletableFuture.runAsync(() -> bean.timeout("k", 1500)),
                CompletableFuture.runAsync(() -> bean.timeoutReturn("k", 1500)),
                CompletableFuture.runAsync(() -> bean.ignore("k", 1500)));
        // 300 ms gives the three holder calls time to take their locks, each of which is held for
        // 1500 ms.
        Thread.sleep(300);

        StatusException timeout = assertThrows(StatusException.class, () -> bean.timeout("k", 0));
        assertEquals(StatusInfo.syncTimeoutError().getCode(), timeout.getCode());

        long start = System.currentTimeMillis();
        assertNull(bean.timeoutReturn("k", 0));
        // At least 200 ms shows that the call waited out its timeout before returning null.
        assertTrue(System.currentTimeMillis() - start >= 200);

        start = System.currentTimeMillis();
        assertNull(bean.ignore("k", 0));
        // Well under 200 ms shows that the ignore call gave up without waiting.
        assertTrue(System.currentTimeMillis() - start < 150);

        holders.get();
        // Once the holders have finished, the lock is free and the call runs its work.
        assertEquals("done", bean.ignore("k", 0));
    }
}
