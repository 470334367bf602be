/*
 * Filter criteria for listing an enterprise's payment groups by name search or group keys,
 * optionally including deleted groups, with paging; it adds no validation of its own.
 */
package cn.mirevo.pay.business.dto.request;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.Collection;

import lombok.Data;

@Data
public class PayConfigGroupQuery extends PayConfigBaseReq implements Serializable {
    /**
     * 搜索的分组名称
     */
    private String groupNameQuery;

    /**
     * 分组keys
     */
    private Collection<String> groupKeys;

    /**
     * 是否包含已删除的分组数据
     */
    private Integer isIncludeDeleted;

    /**
     * 分页参数
     */
    private PageDto pageDto;
}
