/*
 * Carries the outcome of handling a callback: the transaction status before and after, the
 * channel's raw status, both serial numbers, the amount and the third-party code and message;
 * isStatusChange compares the two statuses.
 */
package cn.mirevo.pay.notification;

import cn.mirevo.pay.business.status.TransStatus;

import java.math.BigDecimal;
import java.util.Objects;

import lombok.Builder;
import lombok.Data;

/**
 * 回调之后的数据
 */
@Data
@Builder
public class TransCallBackData {

    /**
     * 之前的流水状态
     */
    private TransStatus preTransStatus;

    /**
     * 修改之后的流水状态
     */
    private TransStatus postTransStatus;

    /**
     * 回调之前的原始状态描述
     */
    private String outTransStatus;

    /**
     * 通道流水号
     */
    private String outTransNum;

    /**
     * 平台的流水号
     */
    private String transNum;

    /**
     * 本次交易的总额
     */
    private BigDecimal transAmount;

    /**
     * 第三方返回码
     */
    private String thirdPartCode;

    /**
     * 第三方返回信息
     */
    private String thirdPartMsg;

    /**
     * 是否状态发生变化
     *
     * @return 是否状态发生变化
     */
    public boolean isStatusChange() {
        // 如果之前的状态与之后的流水状态一致，直接返回false
        if (Objects.equals(preTransStatus, postTransStatus)) {
            // Objects.equals treats two null statuses as equal, so an unset pair reports no
            // change.
            return false;
        }

        // Any difference, including one side null, counts as a change.
        return true;
    }

}
