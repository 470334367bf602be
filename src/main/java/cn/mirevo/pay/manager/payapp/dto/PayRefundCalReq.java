/*
 * Holds a refund query and a selection mode. validate checks that the two agree and sets a missing
 * mode to 0.
 */
package cn.mirevo.pay.manager.payapp.dto;

import cn.mirevo.pay.dao.dto.PayRefundQuery;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

@Data
@ToString(callSuper = true)
public class PayRefundCalReq {

    private PayRefundQuery query;
    private Integer selectMode;

    public void validate() {
        // A null mode passes through the short-circuit, while a value such as 3 or -1 throws.
        Preconditions.checkArgument((selectMode == null || (0 <= selectMode && selectMode <= 2)), "选择模式必须在0,2之间");
        if (!Objects.isNull(selectMode) && selectMode != 0) {
            Preconditions.checkArgument(Objects.nonNull(query), "query不能为空");
            // Modes 1 and 2 leave the remaining checks to the query's own validate.
            query.validate();
        } else {
            // Setting null to 0 means callers see a concrete mode after validate. Mode 0 needs
            // non-empty bizRefundNums instead of query.validate().
            selectMode = 0;
            Preconditions.checkArgument(Objects.nonNull(query), "query不能为空");
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(query.getBizRefundNums()),
                    "勾选模式下,bizRefundNums不能为空");
        }

    }

}
