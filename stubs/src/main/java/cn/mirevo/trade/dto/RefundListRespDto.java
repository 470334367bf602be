/*
 * Stand-in for the maker's trade service API (not served by any registry): a refund record.
 */
package cn.mirevo.trade.dto;

import java.util.Date;

import lombok.Data;

@Data
public class RefundListRespDto {

    private String bizRefundNo;

    private String studentName;

    private String studentMobile;

    private String orderNo;

    private Integer orderType;

    private String orderTypeDesc;

    private String refundTypeDesc;

    private String refundWayDesc;

    private String accountName;

    private String refundOperator;

    private Date refundOperateTime;
}
