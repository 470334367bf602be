/*
 * Holds the filter values for querying app channels: corp, channel type, enable and delete flags,
 * merchant, merchant app, channel number and a list of merchant IDs, with paging carried in
 * pageDto.
 */
package cn.mirevo.pay.dao.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.List;

import lombok.Data;

/**
 * <h1>应用通道查询条件</h1>
 */
@Data
public class PayCorpAppChannelCondition {
    private String corpId;
    private Integer channelType;
    private Integer enable;
    private String mchId;
    private String mchAppId;
    private PageDto pageDto;

    private String num;

    private Integer isDeleted;

    /**
     * 商户号集合
     */
    private List<String> mchIds;
}
