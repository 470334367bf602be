package cn.mirevo.pay.business.dto.request.trans;

import lombok.Data;

/**
 * 银行卡账户
 */
@Data
public class BankCardAccount extends BaseAccountInfo {

    /**
     * 收款方的银行账户户名
     */
    private String recUserName;

    /**
     * 银行省市信息
     */
    private String recCityNameCN;

    /**
     * 银行名称
     */
    private String recBankNameCN;

    /**
     * 手机号码
     */
    private String customerPhone;
}
