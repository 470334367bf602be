/*
 * Checks an audit request that carries business refund numbers. validate throws
 * IllegalArgumentException through Guava Preconditions when the list is null or empty, or when any
 * entry is null or empty.
 */
package cn.mirevo.pay.business.dto.request.audit;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class AuditResultReq implements Serializable {
    private List<String> bizRefundNums;

    public void validate(){
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(bizRefundNums), "bizRefundNums is null or empty");
        for(String bizRefundNum : bizRefundNums){
            // A blank entry such as a single space still passes, because isNotEmpty rejects only
            // null and zero-length strings.
            Preconditions.checkArgument(StringUtils.isNotEmpty(bizRefundNum), "bizRefundNums item is null or empty");
        }
    }
}
