package cn.mirevo.pay.trans;

import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.core.BaseCommand;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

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

    // Built with unresolved StringUtils references, so every call fails.
    public void validate() {
        throw new Error("Unresolved compilation problems: \n\tStringUtils cannot be resolved\n\tStringUtils cannot be resolved\n\tStringUtils cannot be resolved\n\tStringUtils cannot be resolved\n");
    }

}
