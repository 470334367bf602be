/*
 * Carries a business order number, an amount in fen (cents) as a digit string, and order info
 * text. validate checks the first two and returns the amount as a Long, throwing
 * IllegalArgumentException on bad input.
 */
package cn.mirevo.pay.business.dto.vo;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Data
public class OrderHeaderDto implements Serializable {

    private String bizOrderNum;

    private String amount;

    private String bizOrderInfos;

    public Long validate(){
        Preconditions.checkArgument(StringUtils.isNoneBlank(bizOrderNum) , "无效的bizOrderNum");
        Preconditions.checkArgument(StringUtils.isNotBlank(amount) && amount.matches("\\d+"), "无效的amount,金额必须以分为单位,且是一个正整数");
        Long amountNum = NumberUtils.toLong(amount);
        // Digits too long for a long make toLong return 0, so this bound rejects them, as it
        // rejects "0" or "000"; "1999" passes as 1999.
        Preconditions.checkArgument(amountNum > 0 && amountNum < 100000000000L, "amount取值范围为:(0,100000000000)");
        return amountNum;
    }

}
