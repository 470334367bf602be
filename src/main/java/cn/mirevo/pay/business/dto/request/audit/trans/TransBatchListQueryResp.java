package cn.mirevo.pay.business.dto.request.audit.trans;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 打款批次列表查询响应
 *
 */
@Data
public class TransBatchListQueryResp implements Serializable {

    /**
     * 批次
     */
    private List<TransBatchItemDto> list;

    /**
     * 分页dto
     */
    private PageDto pageDto;
}
