/*
 * Holds the input for one transfer: business and transfer numbers, amount, channel type, account
 * details and remark, plus inherited BaseCommand fields.
 */
package cn.mirevo.pay.trans;

import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.core.BaseCommand;

import com.google.common.base.Preconditions;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
@NoArgsConstructor
public class TransCommand extends BaseCommand {

    private String bizTransNum;

    private String transNum;

    private BigDecimal transAmount;

    private PayTransChannelType payTransType;

    private String accountInfo;

    private String remark;

    /**
     * Throws IllegalArgumentException for the first of appId, channelConfig, bizTransNum or
     * transNum found null, empty or blank, in that order; amount, channel type and account info go
     * unchecked.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(channelConfig), "channelConfig不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(bizTransNum), "bizTransNum不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(transNum), "transNum不能为空");
    }

}
