package cn.mirevo.pay.business.dto.request;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 启用/停用商户支付配置入参
 */
@Data
public class PayConfigSwitchReq extends PayConfigBaseReq implements Serializable {

    /**
     * 支付配置编号(pay_corp_app_channel.num)
     */
    private String num;

    /**
     * 是否启用,1:启用,0:停用
     */
    private Integer enable;

    @Override
    public void validate() {
        super.validate();
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num 不能为空");
        // Only 0 (disable) and 1 (enable) are accepted. Null or any other value throws
        // IllegalArgumentException.
        Preconditions.checkArgument(Objects.nonNull(enable) && enable >= 0 && enable <= 1,
            "enable 不能为空，且取值为0,1");
    }
}
