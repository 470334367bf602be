package cn.mirevo.pay.manager.payapp.dto;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 打款勾选统计结果, 字段同SCRM的TransCalDto
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TransCalDto extends cn.mirevo.pay.business.dto.request.audit.trans.TransCalDto {
}
