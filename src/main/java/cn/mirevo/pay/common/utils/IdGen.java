/*
 * Generates numeric string ids from the millisecond clock times 1000, strictly increasing within
 * one instance.
 */
package cn.mirevo.pay.common.utils;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

/**
 * 编号生成器:毫秒时间戳 * 1000 + 毫秒内序号,单调递增
 */
@Component
public class IdGen {

    private final AtomicLong last = new AtomicLong();

    public String getNum() {
        long now = System.currentTimeMillis() * 1000;
        // Atomically takes the larger of last+1 and now. Two calls in millisecond t give t*1000
        // and then t*1000+1.
        return String.valueOf(last.updateAndGet(prev -> Math.max(prev + 1, now)));
    }
}
