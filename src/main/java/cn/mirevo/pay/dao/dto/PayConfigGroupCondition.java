/*
 * Filters payment config groups by corp, group-name search text and a set of group keys, with
 * optional paging.
 */
package cn.mirevo.pay.dao.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;

import lombok.Data;

/**
 * 支付配置组查询条件
 */
@Data
public class PayConfigGroupCondition {

    private String corpId;

    private String groupNameQuery;

    private Collection<String> groupKeys;

    /**
     * 1:包含已删除的
     */
    private Integer isIncludeDeleted;

    private PageDto pageDto;
}
