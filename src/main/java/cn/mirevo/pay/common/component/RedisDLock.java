/*
 * Implements the distributed lock contract on Redisson, with per-thread bookkeeping layered over
 * the Redis locks. Each acquiring method resolves a Redisson lock for a prefixed key (or, for
 * several keys, a multi-lock built from one lock per sorted distinct key). It waits for the lock
 * and, on success, records it in a thread-local map and adds one thread-local hold under the same
 * local key. Unlock finds the lock in that map, releases one hold, drops the map entry only when
 * no holds remain, and clears both thread-locals once the map is empty. Multi-key release
 * recomputes the hash key and goes through single-key unlock, so locks are released on the thread
 * that took them.
 */
package cn.mirevo.pay.common.component;

import cn.mirevo.pay.common.enums.RedissonLockType;
import cn.mirevo.pay.common.utils.HashUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RLock;
import org.redisson.api.RScript;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RedisDLock implements DistributedLock {

    private final static Logger log = LoggerFactory.getLogger(RedisDLock.class);
    @Autowired
    RedissonClient redisson;

    /**
     * Prepended to every caller key before it reaches Redis; the thread-local bookkeeping uses the
     * unprefixed key.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisPrefix;


    /**
     * 每条线程 可能占用多把锁，因为会存在调用链
     * 不能只存储只有一把锁，会被覆盖
     */
    private static ThreadLocal<Map<String, Lock>> lockThreadLocal = new ThreadLocal<>();

    /**
     * 每条线程对每把锁的持有次数(调用链中可重入),最后一次释放时才移除锁
     */
    private static ThreadLocal<Multiset<String>> holdsThreadLocal = ThreadLocal.withInitial(HashMultiset::create);

    /**
     * Core single-key path behind lock and tryLock. A blank key returns false without touching
     * Redis, and a null lockType fails fast with IllegalArgumentException. A positive timeout
     * waits up to that many milliseconds, while zero or a negative value blocks until the lock is
     * acquired.
     */
    public boolean lock(String key, RedissonLockType lockType, long timeoutMillSec) throws InterruptedException {
        Preconditions.checkArgument(lockType != null, "lockType is null");

        if (StringUtils.isBlank(key)) {
            return false;
        }
        String redisKey = redisPrefix + key;
        Lock lock = null;
        Map<String, Lock> key2Locks;
        // Interning gives one shared String object per key value, so the get-or-create step for
        // equal keys is serialized; the wait itself happens after the monitor is released, so a
        // slow Redis acquire never holds it.
        synchronized (key.intern()) {
            key2Locks = lockThreadLocal.get();

            // On the first lock on this thread, the map is created lazily; unlock removes it again
            // once it is empty.
            if (key2Locks == null) {

                key2Locks = Maps.newConcurrentMap();
                lockThreadLocal.set(key2Locks);
            }

            // A lock this thread already holds for the key is reused, so a nested call re-enters
            // the same Redisson object.
            lock = key2Locks.get(key);
            if (lock == null) {
                // Any type other than FAIR_LOCK falls back to a plain reentrant lock.
                switch (lockType) {
                    case REENTRANT_LOCK:
                        lock = redisson.getLock(redisKey);
                        break;
                    case FAIR_LOCK:
                        lock = redisson.getFairLock(redisKey);
                        break;
                    default:
                        lock = redisson.getLock(redisKey);
                        break;
                }
            }
            if (lock == null) {
                log.error("get lock is null,lock fail with key={}", key);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "get lock is null,lock fail");
            }
        }

        boolean locked = false;

        // With the interface default of 0 ms, lock(key) takes the blocking branch below.
        if (timeoutMillSec > 0L) {

            try {
                locked = lock.tryLock(timeoutMillSec, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                log.error("lock was interrupted", e);

                throw e;
            }
        } else {
            lock.lock();
            locked = true;
        }

        // Bookkeeping happens only after success, so a timed-out attempt leaves no entry that a
        // later unlock could release. Each success adds one hold; for example, two nested calls
        // leave a count of 2.
        if (locked) {
            key2Locks.put(key, lock);
            holdsThreadLocal.get().add(key);
        } else {
            log.error("在等待时间内未获取到锁,redisKey={},timeoutMillSec={}", redisKey, timeoutMillSec);
        }

        return locked;
    }

    /**
     * 默认可重入锁
     *
     * @param key
     * @throws InterruptedException
     */
    @Override
    public void lock(String key) throws InterruptedException {
        lock(key, RedissonLockType.REENTRANT_LOCK, DistributedLock.TIMEOUT_MILL_SEC);
    }

    /**
     * 默认可重入锁
     *
     * @param key
     * @param timeoutMillSec
     * @return 是否获取到锁
     * @throws InterruptedException
     */
    @Override
    public boolean tryLock(String key, long timeoutMillSec) throws InterruptedException {

        return lock(key, RedissonLockType.REENTRANT_LOCK, timeoutMillSec);
    }


    /**
     * Releases one hold taken on this thread. Blank keys and keys this thread never locked are
     * ignored (the latter with a warning), so unlocking without locking never reaches Redis.
     */
    @Override
    public void unlock(String localKey) {
        if (StringUtils.isBlank(localKey)) {
            return;
        }
        Map<String, Lock> key2Locks = lockThreadLocal.get();

        // An empty map left behind is discarded so the thread-local does not linger.
        if (MapUtils.isEmpty(key2Locks)) {
            if (key2Locks != null && key2Locks.size() == 0) {
                lockThreadLocal.remove();
            }
            return;
        }

        Lock lock = key2Locks.get(localKey);

        if (lock != null) {
            // Multiset.remove returns the count before removal. With 2 holds it returns 2, so
            // Redis is unlocked once and the entry is kept. With 1 hold it returns 1, so the entry
            // is dropped and the final unlock follows.
            if (holdsThreadLocal.get().remove(localKey, 1) > 1) {
                lock.unlock();
                return;
            }
            // The thread-locals are cleared only when no key remains, so other keys held by this
            // thread keep their counts.
            key2Locks.remove(localKey);
            if (key2Locks.size() == 0) {
                lockThreadLocal.remove();
                holdsThreadLocal.remove();
            }
            lock.unlock();
        } else {
            log.warn("thread without lock, not need to unlock");
        }
    }

    /**
     * Blocking multi-key acquire. Empty input is a no-op, and any blank element throws
     * IllegalArgumentException before anything is locked.
     */
    @Override
    public void multiLock(Collection<String> keys) throws InterruptedException {
        if (CollectionUtils.isEmpty(keys)) {
            return;
        }

        keys.stream().forEach(k -> Preconditions.checkArgument(StringUtils.isNotBlank(k), "lock object can not be null or empty"));

        // Deduplicating and sorting means the same key set in any order produces the same local
        // key and the same sub-lock order.
        List<String> lockKeys = keys.stream().distinct().sorted().collect(Collectors.toList());
        // This hash of the sorted list serves as both the thread-local map key and the hold-count
        // key, and unlockMultiLock recomputes it the same way.
        String localKey = HashUtils.hash(lockKeys);

        Lock lock = null;
        Map<String, Lock> lockMap;
        synchronized (localKey.intern()) {
            lockMap = lockThreadLocal.get();

            if (lockMap == null) {

                lockMap = Maps.newConcurrentMap();
                lockThreadLocal.set(lockMap);
            }

            lock = lockMap.get(localKey);
            if (lock == null) {
                lock = getRedissonMultiLock(lockKeys);
            }
            if (lock == null) {
                log.error("get lock is null,lock fail with key={}", keys);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "get lock is null,lock fail");
            }
        }
        log.info("key={} ready to lock", localKey);
        boolean locked = false;

        //不限时长死等
        lock.lock();
        locked = true;

        if (locked) {
            // As with single keys, one hold is recorded per acquire, under the hash key.
            lockMap.put(localKey, lock);
            holdsThreadLocal.get().add(localKey);
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "在等待时间内未获取到锁");
        }
        log.info("key={} locked ", localKey);

    }

    /**
     * Timed variant of multiLock. Empty input returns false, a positive timeout bounds the wait,
     * and zero or a negative value blocks indefinitely.
     */
    @Override
    public boolean tryMultiLock(Collection<String> keys, long timeoutMillSec) throws InterruptedException {
        if (CollectionUtils.isEmpty(keys)) {
            return false;
        }

        keys.stream().forEach(k -> Preconditions.checkArgument(StringUtils.isNotBlank(k), "lock object can not be null or empty"));

        List<String> lockKeys = keys.stream().distinct().sorted().collect(Collectors.toList());
        String localKey = HashUtils.hash(lockKeys);

        Lock lock = null;
        Map<String, Lock> lockMap;
        synchronized (localKey.intern()) {
            lockMap = lockThreadLocal.get();

            if (lockMap == null) {

                lockMap = Maps.newConcurrentMap();
                lockThreadLocal.set(lockMap);
            }

            lock = lockMap.get(localKey);
            if (lock == null) {

                lock = getRedissonMultiLock(lockKeys);

            }

            if (lock == null) {
                log.error("get lock is null,lock fail with key={}", keys);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "get lock is null,lock fail");
            }
        }
        log.info("key={} ready to lock", localKey);
        boolean locked;

        if (timeoutMillSec > 0L) {

            try {
                locked = lock.tryLock(timeoutMillSec, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                log.error("lock was interrupted", e);

                throw e;
            }
        } else {
            lock.lock();
            locked = true;
        }

        // Only a successful acquire is recorded; on timeout the method logs and returns false
        // without any bookkeeping.
        if (locked) {
            lockMap.put(localKey, lock);
            holdsThreadLocal.get().add(localKey);
        } else {
            log.error("在等待时间内未获取到锁,lockKeys={},timeoutMillSec={}", lockKeys, timeoutMillSec);
        }
        log.info("key={} locked ", localKey);

        return locked;
    }

    /**
     * 排序好的对象id列表
     *
     * @param lockKeys
     * @return 由各key的锁组成的联锁
     */
    private Lock getRedissonMultiLock(List<String> lockKeys) {
        // Each sorted key gets its own prefixed reentrant lock, and the multi-lock counts as held
        // only when all of them are held.
        List<RLock> subLocks = Lists.newArrayList();
        for (String lockKey : lockKeys) {
            lockKey = redisPrefix + lockKey;
            subLocks.add(redisson.getLock(lockKey));
        }
        return redisson.getMultiLock(subLocks.toArray(new RLock[lockKeys.size()]));
    }

    /**
     * 释放多把锁
     *
     * @param keys
     */
    @Override
    public void unlockMultiLock(Collection<String> keys) {
        // The caller must pass the same key set used to lock (order and duplicates do not matter)
        // so that the recomputed hash matches the stored entry.
        if (CollectionUtils.isEmpty(keys)) {
            return;
        }

        keys.stream().forEach(k -> Preconditions.checkArgument(StringUtils.isNotBlank(k), "lock object can not be null or empty"));

        List<String> lockKeys = keys.stream().distinct().sorted().collect(Collectors.toList());
        String keyCode = HashUtils.hash(lockKeys);

        // Release failures are logged, not propagated, so a caller in a finally block is not
        // interrupted.
        try {
            unlock(keyCode);
        } catch (Exception e) {
            log.error("unlock fail with error", e);
        }
    }

    /**
     * Returns true only when the key exists and is a hash with at least one field; a missing key
     * gives false.
     */
    static final String CHECK_EXISTS_SCRIPT = "if (redis.call('exists', KEYS[1]) == 0) then return false; end; if (redis.call('hlen', KEYS[1]) > 0) then return true; end; return false;";

    /**
     * 检查锁是否存在
     *
     * @param key
     * @return 锁是否存在
     */
    @Override
    public boolean checkExistLock(String key) {
        // Only null or empty keys short-circuit; whitespace-only keys still query Redis.
        if (StringUtils.isEmpty(key)) {
            return false;
        }
        final String redisKey = redisPrefix + key;
        // Runs in READ_ONLY mode because the script only reads; the single prefixed key is passed
        // as KEYS[1].
        return (Boolean) redisson.getScript().eval(RScript.Mode.READ_ONLY, CHECK_EXISTS_SCRIPT,
                RScript.ReturnType.BOOLEAN,
                Lists.<Object>newArrayList(redisKey));
    }

}
