package cn.mirevo.pay.business.dto.response;

import cn.mirevo.pay.dao.dto.RefundMchInfoDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;

/**
 * 退款单的收款商户信息(refundSerialNo, mchId, mchName)
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RefundMchInfo extends RefundMchInfoDto implements Serializable {
}
