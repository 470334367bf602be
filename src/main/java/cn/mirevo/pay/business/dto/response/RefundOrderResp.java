package cn.mirevo.pay.business.dto.response;

import cn.mirevo.pay.business.dto.vo.RefundDetailDto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 退款单
 */
@Data
public class RefundOrderResp implements Serializable {

    /**
     * Amounts here are strings in yuan. RefundQueryResp reports cents as Long, so convert before
     * comparing the two.
     */
    private String orderNum;

    private String bizOrderNum;

    private String bizRefundNum;

    private String reason;

    /**
     * 退款成功金额,元
     */
    private String successAmount;

    /**
     * 退款金额,元
     */
    private String totalAmount;

    private List<RefundDetailDto> refundDetails;

    private Integer convertTrans;

    private Integer status;

    private Integer sourceType;

    private Date createTime;

    private Date updateTime;

    private Date finishDate;
}
