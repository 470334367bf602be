/*
 * Converts WeChat transfer and transfer-query reply maps into TransChannelResult and
 * TransQueryChannelResult, and maps WeChat transfer status strings to TransStatus. Both converters
 * first test return_code for communication success and then result_code for business success. A
 * failed return_code gives success=false, with return_code and return_msg as the third-party code
 * and message. The caller's errorCodeList decides which business failures count as a definite
 * failed transfer.
 */
package cn.mirevo.pay.channel.wechat.util;

import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.channel.wechat.enums.WXTransStatus;
import cn.mirevo.pay.trans.TransChannelResult;
import cn.mirevo.pay.trans.TransQueryChannelResult;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WXTransBeanUtil {

    private static final Logger log = LoggerFactory.getLogger(WXTransBeanUtil.class);

    private WXTransBeanUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * Both codes must equal "SUCCESS" exactly, with case counted. On full success it sets
     * partner_trade_no as transNum and payment_no as outTransNum, and it sets neither success nor
     * status.
     */
    public static TransChannelResult reverseToTransResult(Map<String, String> result, List<String> errorCodeList) {
        TransChannelResult channelResult = new TransChannelResult();
        //通信标识为SUCCESS
        //1、结果标识为SUCCESS，从字段获取单号
        //2、结果标识为FAIL，从字段获取错误代码
        if (StringUtils.isNotBlank(result.get("return_code")) && StringUtils.equals("SUCCESS", result.get("return_code"))) {
            if (StringUtils.isNotBlank(result.get("result_code")) && StringUtils.equals("SUCCESS", result.get("result_code"))) {
                channelResult.setTransNum(result.get("partner_trade_no"));
                channelResult.setOutTransNum(result.get("payment_no"));
            } else {
                // 通信标志成功，但是业务结果失败
                channelResult.setThirdPartCode((StringUtils.isNotBlank(result.get("err_code")) ? result.get("err_code") : result.get("result_code")));
                // Code and message fall back to result_code when err_code or err_code_des is
                // blank, so a reply with result_code FAIL and no error details gives "FAIL" for
                // both.
                channelResult.setThirdPartMsg((StringUtils.isNotBlank(result.get("err_code_des")) ? result.get("err_code_des") : result.get("result_code")));
                // 错误码在给定列表中时，明确为转账失败
                if (StringUtils.equals("FAIL", result.get("result_code")) && errorCodeList.contains(result.get("err_code"))) {
                    // Reached only when result_code is FAIL and err_code is in the caller's list:
                    // the call is marked successful with a failed status. Here outTransNum takes
                    // partner_trade_no, whereas the success path puts payment_no there.
                    channelResult.setSuccess(true);
                    channelResult.setTransStatus(TransStatus.TRANS_STATUS_FAILED);
                    channelResult.setOutTransNum(result.get("partner_trade_no"));
                }
            }
        } else {
            channelResult.setSuccess(false);
            channelResult.setThirdPartCode(result.get("return_code"));
            channelResult.setThirdPartMsg(result.get("return_msg"));
        }

        return channelResult;
    }

    public static TransQueryChannelResult reverseToQueryResult(Map<String, String> result, List<String> errorCodeList) throws ParseException {
        TransQueryChannelResult transQueryChannelResult = new TransQueryChannelResult();
        if (StringUtils.isNotBlank(result.get("return_code")) && StringUtils.equals("SUCCESS", result.get("return_code"))) {
            if (StringUtils.isNotBlank(result.get("result_code")) && StringUtils.equals("SUCCESS", result.get("result_code"))) {
                // The field mapping runs the reverse of reverseToTransResult: partner_trade_no
                // goes to outTransNum and detail_id to transNum.
                transQueryChannelResult.setOutTransNum(result.get("partner_trade_no"));
                transQueryChannelResult.setTransNum(result.get("detail_id"));
                transQueryChannelResult.setTransStatus(transResult2Status(result.get("status")));
                // reason is copied to the message only when payment_time is also present.
                if (StringUtils.isNotBlank(result.get("payment_time")) && StringUtils.isNotBlank(result.get("reason"))) {
                    transQueryChannelResult.setThirdPartMsg(result.get("reason"));
                }
            } else {
                transQueryChannelResult.setSuccess(false);
                // Code and message fall back to result_code as in reverseToTransResult. In the
                // condition below, && binds tighter than ||, so it matches FAIL together with
                // either NOT_FOUND carrying exactly that description text or PARAM_ERROR with any
                // description.
                transQueryChannelResult.setThirdPartCode((StringUtils.isNotBlank(result.get("err_code")) ? result.get("err_code") : result.get("result_code")));
                transQueryChannelResult.setThirdPartMsg((StringUtils.isNotBlank(result.get("err_code_des")) ? result.get("err_code_des") : result.get("result_code")));
                // 单号不存在或参数错误时，按转账失败处理
                if (StringUtils.equals("FAIL", result.get("result_code")) &&
                        (StringUtils.equals("NOT_FOUND", result.get("err_code")) && StringUtils.equals("指定单号数据不存在", result.get("err_code_des")) ||
                         StringUtils.equals("PARAM_ERROR", result.get("err_code")))) {
                    // 如果有系统错误，设置为未知状态
                    if (errorCodeList.contains("SYSTEMERROR")) {
                        // A caller whose list holds SYSTEMERROR keeps these replies unsuccessful;
                        // otherwise they are reported as a definite failed transfer.
                        transQueryChannelResult.setSuccess(false);
                    } else {
                        transQueryChannelResult.setSuccess(true);
                        transQueryChannelResult.setOutTransNum(result.get("partner_trade_no"));
                        transQueryChannelResult.setTransStatus(TransStatus.TRANS_STATUS_FAILED);
                    }
                }
            }
        } else {
            transQueryChannelResult.setSuccess(false);
            transQueryChannelResult.setThirdPartCode(result.get("return_code"));
            transQueryChannelResult.setThirdPartMsg(result.get("return_msg"));
        }

        return transQueryChannelResult;
    }

    /**
     * null or any value other than the three WeChat statuses maps to DEALING, the same as
     * processing, so an unrecognised status is treated as still in progress.
     */
    public static TransStatus transResult2Status(String stat) {
        TransStatus status ;

        if (StringUtils.equals(stat, WXTransStatus.WX_SUCCESS.getValue())) {
            status = TransStatus.TRANS_STATUS_SUCC;
        } else if (StringUtils.equals(stat, WXTransStatus.WX_FAILED.getValue())) {
            status = TransStatus.TRANS_STATUS_FAILED;
        } else if (StringUtils.equals(stat, WXTransStatus.WX_PROCESSING.getValue())) {
            status = TransStatus.TRANS_STATUS_DEALING;
        } else {
            status = TransStatus.TRANS_STATUS_DEALING;
        }

        return status;
    }

}
