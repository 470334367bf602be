/*
 * Request naming an operator's ID card number, with validate rejecting a missing one.
 */
package cn.mirevo.pay.business.dto.request;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class SendSmsReq implements Serializable {

    private String operatorIdCard;

    public void validate () {
        // Blank or null values throw IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(operatorIdCard), "operatorIdCard不能为空");
    }

}
