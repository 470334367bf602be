package cn.mirevo.pay.business.dto.request.audit.trans;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 打款单信息, 字段同管理端的TransItemDto
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TransItemDto extends cn.mirevo.pay.manager.payapp.dto.TransItemDto implements Serializable {
}
