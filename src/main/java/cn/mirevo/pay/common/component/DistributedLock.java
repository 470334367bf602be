package cn.mirevo.pay.common.component;

import java.util.Collection;

/**
 * Lock operations keyed by string. The default timeout of 0 falls under tryLock's rule that values
 * of zero or less mean no time limit, so waiting with the default never gives up. Every successful
 * acquire must be matched by an unlock.
 */
public interface DistributedLock {

    /**
     * 获取锁的默认超时时间
     */
    public static final long TIMEOUT_MILL_SEC = 0L;

    /**
     * 获取锁
     * <p>
     * 必须成对调用：加锁、解锁，否则会造成其他请求一直阻塞
     *
     * @param key
     * @throws InterruptedException 线程被中断时抛出该异常
     */
    void lock(String key) throws InterruptedException;

    /**
     * 尝试获取锁，指定超时时间
     * <p>
     * 必须成对调用：加锁、解锁，否则会造成其他请求一直阻塞
     *
     * @param key
     * @param timeoutMillSec 毫秒；<=0表示不限时长
     * @return 是否获取到锁
     * @throws InterruptedException 线程被中断时抛出该异常
     */
    boolean tryLock(String key, long timeoutMillSec) throws InterruptedException;

    /**
     * 释放锁
     *
     * @param key
     */
    void unlock(String key);


    /**
     * 加多把锁
     *
     * @param keys
     * @throws InterruptedException
     */
    void multiLock(Collection<String> keys) throws InterruptedException;

    /**
     * 尝试加多把锁
     *
     * @param keys
     * @param timeoutMillSec
     * @return 是否获取到锁
     * @throws InterruptedException
     */
    boolean tryMultiLock(Collection<String> keys, long timeoutMillSec) throws InterruptedException;

    /**
     * 释放多把锁
     *
     * @param keys
     */
    public void unlockMultiLock(Collection<String> keys);


    /**
     * 检查该锁是否存在
     *
     * @param key
     * @return 锁是否存在
     */
    boolean checkExistLock(String key);

}
