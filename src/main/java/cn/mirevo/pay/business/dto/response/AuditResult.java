package cn.mirevo.pay.business.dto.response;

import java.io.Serializable;

import lombok.Data;

/**
 * 退款单/打款单的审核备注
 */
@Data
public class AuditResult implements Serializable {
    /** 业务退款单号(打款单时为业务打款单号)*/
    private String bizRefundNum;
    /** 审核备注*/
    private String remark;
}
