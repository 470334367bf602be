package cn.mirevo.pay.manager.payapp.service;

import java.util.Collection;
import java.util.Map;

/**
 * No IService parent, so only these three methods are exposed.
 */
public interface CommonService {

  /**
   * 查询数据库配置的枚举列表
   */
  Map<String, Map<Integer, String>> enumsMap();

  /**
   * 根据id查询名称
   *
   * @param type 类型 corp-corp_name
   */
  Map<Long, String> getNameByIds(String type, Collection<Long> ids);

  /**
   * 发送验证码
   *
   * @param vcode  验证码类型
   * @param mobile 手机号
   */
  void sendVerifyCode(String vcode, Long corpId, String mobile, String format);
}
