/*
 * Runs the refund and transfer jobs on a fixed delay read from pay.job.period. The first run comes
 * one period after startup, and each later run starts one period after the previous one ends.
 */
package cn.mirevo.pay.web.boot;

import cn.mirevo.pay.business.service.PayRefundJobService;
import cn.mirevo.pay.business.service.PayTransferJobService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时执行退款和转账任务,间隔(毫秒)为 pay.job.period
 */
@Component
@EnableScheduling
public class PayJobScheduler {
    @Autowired
    private PayRefundJobService payRefundJobService;
    @Autowired
    private PayTransferJobService payTransferJobService;

    /**
     * fixedDelay counts the delay from the end of a run, so runs of this method do not overlap
     * within one instance.
     */
    @Scheduled(initialDelayString = "${pay.job.period}", fixedDelayString = "${pay.job.period}")
    public void run() {
        // The three calls run in sequence on the scheduler thread. An exception from one of them
        // skips the calls after it for that run.
        payRefundJobService.dealRefundHeader();
        payRefundJobService.dealRefund();
        payTransferJobService.dealTrans();
    }
}
