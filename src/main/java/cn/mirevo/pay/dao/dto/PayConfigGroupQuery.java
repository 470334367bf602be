/*
 * Holds the filter values for querying pay-config groups, with paging carried in pageDto.
 */
package cn.mirevo.pay.dao.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class PayConfigGroupQuery {
    private String corpId;
    private String groupKey;
    private String groupNameQuery;
    private String channelCode;
    private Integer channelType;
    private PageDto pageDto;
}
