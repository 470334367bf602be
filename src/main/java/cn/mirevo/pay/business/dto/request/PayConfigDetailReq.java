package cn.mirevo.pay.business.dto.request;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询商户支付配置详情入参
 */
@Data
public class PayConfigDetailReq extends PayConfigBaseReq implements Serializable {

    /**
     * 支付配置编号(pay_corp_app_channel.num)
     */
    private String num;

    /**
     * Runs the base checks first, then requires a non-blank configuration number.
     */
    @Override
    public void validate() {
        super.validate();
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num 不能为空");
    }
}
