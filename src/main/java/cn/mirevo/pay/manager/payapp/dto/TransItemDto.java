package cn.mirevo.pay.manager.payapp.dto;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class TransItemDto {
    /** app信息*/
    private String appId;

    /** 交易批次号*/
    private String batchNum;

    /** 请求id*/
    private String requestId;

    /** 业务方交易号*/
    private String bizTransNum;

    /** 交易id*/
    private Long transId;

    /** 平台交易号*/
    private String transNum;

    /** 外部交易号*/
    private String outTransNum;

    /** 交易类型*/
    private Integer transType;

    /** 交易类型描述*/
    private String transTypeDesc;

    /** 状态*/
    private Integer status;

    /** 状态描述*/
    private String statusDesc;

    /** 收款账户*/
    private String receiveAccount;

    /** 收款人姓名*/
    private String receiveName;

    /** 收款人手机号*/
    private String receivePhoneNum;

    /** 交易金额*/
    private BigDecimal transAmount;

    /** 备注*/
    private String remark;

    /** 交易成功时间*/
    private Date successTime;

    /** 第三方响应状态*/
    private String thirdPartStatus;

    /** 第三方响应信息*/
    private String thirdPartMsg;

    /** 操作人*/
    private Long operatorId;

    /** 操作人姓名*/
    private String operatorName;

    /** 创建时间*/
    private Date createTime;
    /** 学员姓名*/
    private String studentName;

    /** 学员手机号*/
    private String studentPhone;

    /** 学员订单号*/
    private String studentOrderNum;

    /** 退款类型*/
    private String refundType;

    /** 退款方式*/
    private String refundMethod;

    /** 账户归属人*/
    private String accountBelongName;
    /** 退款操作人*/
    private String refundOperatorName;
    /** 退款操作时间*/
    private Date refundOperateTime;
    /** 订单类型*/
    private Integer orderType;
    /** 订单类型描述*/
    private String orderTypeDesc;
}
