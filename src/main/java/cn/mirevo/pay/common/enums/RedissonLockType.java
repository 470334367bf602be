/*
 * Chooses between a reentrant and a fair Redisson lock.
 */
package cn.mirevo.pay.common.enums;

/**
 * redisson锁类型
 */
public enum RedissonLockType {
    REENTRANT_LOCK,
    FAIR_LOCK
}
