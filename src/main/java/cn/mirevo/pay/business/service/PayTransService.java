package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.TransQueryRequest;
import cn.mirevo.pay.business.dto.request.TransRequest;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.dto.response.TransQueryResp;

/**
 * Transfer entry points. queryTransMchIdByBizTransNo returns the merchant number as a plain
 * String, not wrapped in BaseResponse.
 */
public interface PayTransService {

    /**
     * 转账
     *
     * @param transRequest
     * @return
     */
    BaseResponse trans(TransRequest transRequest);

    /**
     * 查询 该手机号有权限的appid列表
     *
     * @param phone 手机号
     */
    BaseResponse<String> queryAvailableAppId(String phone);

    /**
     * 转账查询
     *
     * @param queryDto
     * @return
     */
    BaseResponse<TransQueryResp> queryTrans(TransQueryRequest queryDto);

    /**
     * 通过转账业务单号查商户号
     *
     * @param bizTransNo 转账业务单号
     * @return 商户号
     */
    String queryTransMchIdByBizTransNo(String bizTransNo);
}
