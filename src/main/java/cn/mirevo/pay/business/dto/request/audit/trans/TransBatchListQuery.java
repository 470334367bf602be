package cn.mirevo.pay.business.dto.request.audit.trans;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Data;

/**
 * 打款批次查询请求
 */
@Data
public class TransBatchListQuery implements Serializable {

    /**
     * 所属公司id
     */
    private String corpId;

    /**
     * 批次号
     */
    private String batchNumQuery;

    /**
     * 打款单号
     */
    private String transNumQuery;

    private Date startTime;

    private Date endTime;

    /**
     * 排除的corpIds
     */
    private List<String> excludeCorpIds;

    /**
     * 分页参数
     */
    private PageDto pageDto;

    /**
     * Only pageDto is required. All filters, including the time range and the excluded corpIds,
     * may be null.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页参数不能为空");
    }
}
