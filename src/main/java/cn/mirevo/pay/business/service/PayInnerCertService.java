package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.CertValidReq;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.dto.response.CertResponse;

/**
 * 内部使用 业务服务类
 */
public interface PayInnerCertService {

    /**
     * 查询当前最新证书信息
     */
    BaseResponse<CertResponse> queryCurrentCert();
    /**
     * 校验证书
     */
    BaseResponse<Boolean> certValid(CertValidReq certValidReq);

    /**
     * 查询易宝小程序appId
     * @param mchId 易宝商户号
     */
    BaseResponse<String> queryAppId(String mchId);
}
