package cn.mirevo.pay.manager.payapp.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 应用渠道支付配置查询
 */
@Data
public class PayAppConfigQuery {
    /** 应用id, 取当前租户*/
    private String appId;
    /** 渠道编码*/
    private String channelCode;
    /** 分页参数*/
    private PageDto pageDto;
}
