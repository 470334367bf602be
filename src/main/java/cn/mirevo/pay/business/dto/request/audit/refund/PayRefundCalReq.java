/*
 * Holds a tenant id, a query and a selection mode. validate checks them in order through Guava
 * Preconditions and throws IllegalArgumentException on the first failure.
 */
package cn.mirevo.pay.business.dto.request.audit.refund;

import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@ToString(callSuper = true)
@Getter
@Setter
@EqualsAndHashCode()
public class PayRefundCalReq implements Serializable {
    // 租户id
    private String corpId;
    // 查询条件
    private RefundListReq query;
    // 选择模式 0 勾选
    private Integer selectMode;
    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId不能为空");
        // The null test comes first, so unboxing never sees null. Accepted values are null or 0 to
        // 2.
        Preconditions.checkArgument(selectMode == null || 0 <= selectMode && selectMode <= 2, "选择模式必须在0,2之间");
        // A null mode is handled as 0 and written back as 0, so validate changes the field. This
        // mode needs explicit bizRefundNums.
        if(Objects.isNull(selectMode) || selectMode == 0){
            // 勾选模式
            selectMode = 0;
            Preconditions.checkArgument(Objects.nonNull(query), "query不能为空");
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(query.getBizRefundNums()), "勾选模式下,bizRefundNums不能为空");
        } else {
            // Modes 1 and 2 leave the rest of the checks to the query's own validate.
            Preconditions.checkArgument(Objects.nonNull(query), "query不能为空");
            query.validate();
        }
    }
}
