package cn.mirevo.pay.business.dto.request.audit.trans;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 打款批次详情信息
 *
 */
@Data
public class TransBatchItemQueryResp implements Serializable {

    /**
     * 批次内打款明细
     */
    private List<TransItemDto> list;
    /**
     * 分页参数
     */
    private PageDto pageDto;
}
