package cn.mirevo.pay.business.service.impl;

import cn.mirevo.pay.business.dto.request.BaseRequest;
import cn.mirevo.pay.common.component.DistributedLock;
import cn.mirevo.pay.constant.ConstProp;

import java.util.function.Supplier;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务服务基类:加锁执行请求和定时任务
 */
public abstract class PayBaseService {

    private static final Logger log = LoggerFactory.getLogger(PayBaseService.class);

    private static final long LOCK_TIMEOUT_MILL_SEC = 3000L;

    @Resource
    private DistributedLock distributedLock;

    /**
     * 加锁执行,未获取到锁时抛出该服务类型的提示
     *
     * @param request     请求
     * @param lockKey     锁
     * @param serviceType 服务类型
     * @param action      执行的动作
     * @return 动作的结果
     */
    protected Object executeWithLock(BaseRequest request, String lockKey, ServiceType serviceType,
                                     Supplier<?> action) throws InterruptedException {
        if (!distributedLock.tryLock(lockKey, LOCK_TIMEOUT_MILL_SEC)) {
            log.warn("executeWithLock lock fail, lockKey={}, requestId={}", lockKey, request.getRequestId());
            throw new IllegalStateException(serviceType.getLockTip());
        }
        try {
            return action.get();
        } finally {
            distributedLock.unlock(lockKey);
        }
    }

    /**
     * 加锁执行定时任务的一项,未获取到锁时跳过;异常只记录,不影响其余各项
     *
     * @param lockKey 锁
     * @param job     任务
     */
    protected void executeJobWithLock(String lockKey, Runnable job) {
        try {
            if (distributedLock.tryLock(lockKey, LOCK_TIMEOUT_MILL_SEC)) {
                job.run();
            }
        } catch (Exception e) {
            log.error("executeJobWithLock with error, lockKey={}", lockKey, e);
        } finally {
            distributedLock.unlock(lockKey);
        }
    }

    public enum ServiceType {
        SERVICE_TYPE_REFUND(ConstProp.REFUND_WITH_SINGLE_TRANS_LOCK_TIP);

        private final String lockTip;

        ServiceType(String lockTip) {
            this.lockTip = lockTip;
        }

        public String getLockTip() {
            return lockTip;
        }
    }
}
