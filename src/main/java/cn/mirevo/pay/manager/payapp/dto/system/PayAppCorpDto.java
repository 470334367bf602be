/*
 * Carries one pay app's credentials, its corp id, the list of IPs allowed to call the interface
 * and its callback settings, with no logic of its own.
 */
package cn.mirevo.pay.manager.payapp.dto.system;

import java.util.List;

import lombok.Data;

@Data
public class PayAppCorpDto {

  /**
   * appId
   */
  private String appId;

  /**
   * 商户名称
   */
  private String businessName;

  /**
   * 密钥
   */
  private String secret;

  /**
   * 企业id
   */
  private String corpId;

  /**
   * 允许访问该接口的IP列表
   */
  private List<String> accessIps;

  /**
   * 回调模式 0单独URL 1公用URL
   */
  private Integer callbackType;

  /**
   * 支付回调地址
   */
  private String callbackOrderUrl;

  /**
   * 退款回调地址
   */
  private String callbackRefundUrl;

  /**
   * 转账回调地址
   */
  private String callbackTransUrl;

  /**
   * 事件（支付、退款、转账）回调地址
   */
  private String callbackEventUrl;

}
