package cn.mirevo.pay.business.dto.request.trans;

import lombok.Data;

/**
 * 微信账户,收款账号为openid
 */
@Data
public class WXPayAccount extends BaseAccountInfo {
}
