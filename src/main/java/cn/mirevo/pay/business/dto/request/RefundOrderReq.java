/*
 * Names one refund by its business refund number. validate throws IllegalArgumentException when
 * the number is null, empty or only whitespace.
 */
package cn.mirevo.pay.business.dto.request;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class RefundOrderReq implements Serializable {

    private String bizRefundNum;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(bizRefundNum),
                "bizRefundNum can not be null or empty");
    }

}
