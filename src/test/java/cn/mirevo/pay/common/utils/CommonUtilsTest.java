package cn.mirevo.pay.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cn.mirevo.pay.PayApplication;
import cn.mirevo.pay.business.dto.request.RefundOrTransRequest;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.service.PayRefundService;
import cn.mirevo.pay.error.ServiceErrorCode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = PayApplication.class)
class CommonUtilsTest {

    @Autowired
    private PayRefundService payRefundService;

    @Test
    void aRefusedRequestOfASubclassGetsTheFailureResponse() {
        // 退款接口的参数类型是RefundRequest,传入其子类;企业没有业务线,验签不通过
        BaseResponse refused = payRefundService.refund(new RefundOrTransRequest());
        assertFalse(refused.isSuccess());
        assertEquals(ServiceErrorCode.SIGN_FAILED.getCode(), refused.getCode());
    }
}
