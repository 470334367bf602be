/*
 * App details from PayAppDto plus its config list; equality ignores parent fields.
 */
package cn.mirevo.pay.manager.payapp.dto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
public class PayAppConfigDto extends PayAppDto {

    List<PayAppConfigResp> configList;
}
