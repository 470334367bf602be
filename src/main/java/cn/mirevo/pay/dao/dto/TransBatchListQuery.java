package cn.mirevo.pay.dao.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 打款批次查询
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TransBatchListQuery extends cn.mirevo.pay.business.dto.request.audit.trans.TransBatchListQuery {

    /**
     * 来源
     */
    private Integer sourceType;
}
