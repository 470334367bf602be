package cn.mirevo.pay.business.dto.request.trans;

import cn.mirevo.pay.business.dto.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 修改转账目标信息:按业务订单号修改其退款单,或按业务转账单号重新转账
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class TransTargetInfoReq extends BaseRequest {

    /**
     * 业务订单号
     */
    private String bizOrderNum;

    /**
     * 业务转账单号
     */
    private String bizTransNum;

    /**
     * 转账类型
     */
    private Integer payTransType;

    /**
     * 转账帐号信息
     */
    private AliPayAccount accountInfo;
}
