/*
 * Alipay payee account that adds an identity type, a real name and bank details to the inherited
 * account number. Its validation layers stricter rules as identityType rises.
 */
package cn.mirevo.pay.business.dto.request.trans;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 支付宝账户-带身份属性
 */
@Data
public class AliPayAccount extends BaseAccountInfo implements Serializable {

    /**
     * 身份类型, 取值 0、1、2
     *  1, 2 时 name 字段必填
     *  2 时为银行卡账户, accountType 必填
     */
    private int identityType;

    /**
     * 账户实名信息, 当identity_type=ALIPAY_LOGON_ID或BANKCARD_ACCOUNT时，name字段必填
     */
    private String name;

    /**
     * 银行卡账户类型:1:对公；2:对私
     */
    private Integer accountType;

    /**
     * 对公，开户银行名称
     */
    private String instName;

    /**
     * 对公，省份信息
     */
    private String instProvince;

    /**
     * 对公，城市信息
     */
    private String instCity;

    /**
     * 对公，开户行支行信息
     */
    private String instBranchName;

    /**
     * 对公，银行编号
     */
    private String bankCode;

    @Override
    public void validate() {
        super.validate();

        // identityType is a primitive int, so an omitted value is 0 and passes.
        Preconditions.checkArgument(identityType >= 0 && identityType <= 2, "identityType 类型错误");
        if (identityType >= 1) {
            // isNotEmpty accepts a whitespace-only name, unlike the blank checks below.
            Preconditions.checkArgument(StringUtils.isNotEmpty(name), "当identity_type=ALIPAY_LOGON_ID或BANKCARD_ACCOUNT时，name字段必填");
        }
        if (identityType == 2) {
            // The null check fails before the unboxing on the next line can throw
            // NullPointerException.
            Preconditions.checkArgument(Objects.nonNull(accountType) && accountType >= 1 && accountType <= 2, "accountType 不能为空,且取值为1或2,1:对公;2:对私");
            if (accountType == 1) {
                // && binds tighter than ||, so a bankCode alone passes, or all four institution
                // fields together. Example: a blank bankCode and a blank instCity fails.
                // accountType 2 needs neither.
                Preconditions.checkArgument(StringUtils.isNotBlank(bankCode) || StringUtils.isNotBlank(instName) && StringUtils.isNotBlank(instProvince) && StringUtils.isNotBlank(instCity) && StringUtils.isNotBlank(instBranchName), "如果银行卡为对公，必须传递省市支行信息或者联行号");
            }
        }
    }
}
