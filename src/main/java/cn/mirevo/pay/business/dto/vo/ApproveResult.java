package cn.mirevo.pay.business.dto.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * 审核结果, 作为审核事件的消息内容
 */
@Data
public class ApproveResult implements Serializable {
    /** 审核备注*/
    private String remark;
}
