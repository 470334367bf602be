/*
 * Contract for payment certificates. It stores uploaded certs for a channel code and checks
 * whether Base64-supplied certs differ for a merchant and app under a channel type. It also turns
 * a stored path or a Base64 string into raw bytes.
 */
package cn.mirevo.pay.manager.payapp.service;

import cn.mirevo.pay.business.dto.request.PayCertBase64Dto;
import cn.mirevo.pay.business.enums.PayChannelCode;
import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.dao.entity.PayCert;
import cn.mirevo.pay.manager.payapp.dto.UploadPayCertDto;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Collection;

public interface PayCertService extends IService<PayCert> {

  void insertCert(PayChannelCode channelCode, Collection<UploadPayCertDto> certs);
  
  /**
   * Returns a boolean for a merchant id, app id and channel type compared against the supplied
   * certs.
   */
  boolean checkChanged(PayChannelType channelType, String mchId, String appId,
      Collection<PayCertBase64Dto> certs);

  byte[] readCertBytes(String certPath);

  /**
   * Turns Base64 text into raw bytes, beside readCertBytes, which starts from a path.
   */
  byte[] base64Decode(String cert);
}
