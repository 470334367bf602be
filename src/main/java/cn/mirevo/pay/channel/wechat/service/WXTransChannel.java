/*
 * Sends a WeChat-to-WeChat transfer and queries a transfer through the WXPay client, and converts
 * the raw reply maps with WXTransBeanUtil. trans and queryTrans take the same steps: a non-blank
 * provider config switches on service-provider mode, getWxPayReqData supplies the WXPay client,
 * the transfer or query API is called, and its reply is converted. The request fields come from
 * the static builders generateTransRequestMap and generateQueryRequestMap. Any exception along the
 * way is logged and rethrown as ChannelException.
 */
package cn.mirevo.pay.channel.wechat.service;

import cn.mirevo.pay.business.dto.request.trans.WXPayAccount;
import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.channel.PayTransChannel;
import cn.mirevo.pay.channel.wechat.WXAbstractChannel;
import cn.mirevo.pay.channel.wechat.enums.TradeType;
import cn.mirevo.pay.channel.wechat.sdk.WXPay;
import cn.mirevo.pay.channel.wechat.util.WXTransBeanUtil;
import cn.mirevo.pay.common.utils.BigDecimalUtil;
import cn.mirevo.pay.common.utils.IPUtil;
import cn.mirevo.pay.exception.ChannelException;
import cn.mirevo.pay.trans.TransChannelResult;
import cn.mirevo.pay.trans.TransCommand;
import cn.mirevo.pay.trans.TransQueryChannelResult;
import cn.mirevo.pay.trans.TransQueryCommand;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WXTransChannel extends WXAbstractChannel implements PayTransChannel {

    private static final Logger log = LoggerFactory.getLogger(WXTransChannel.class);

    @Override
    public PayTransChannelType getTransChannelType() {
        return PayTransChannelType.PAY_TRANS_TYPE_WEIXIN_TO_WEIXIN;
    }

    /**
     * Transfers use no trade type, so a call here always throws a RuntimeException.
     */
    @Override
    protected TradeType getTradeType() {
        throw new RuntimeException("never be here");
    }

    /**
     * Returns no pay channel types; the channel names itself only through getTransChannelType.
     */
    @Override
    public List<PayChannelType> getChannelType() {
        return Collections.emptyList();
    }

    /**
     * Performs no checks, so trans passes any command on as it is.
     */
    @Override
    public void validateTransCommand(TransCommand transCommand) {
    }

    @Override
    public void init() {
    }

    @Override
    public TransChannelResult trans(TransCommand transCommand) {
        validateTransCommand(transCommand);

        try {
            String weiXinChannelConfigSp = transCommand.getProviderConfig();

            Map reqData = new HashMap();
            boolean isServiceProvider = false;
            //如果服务商模式-则走服务商合作交易
            if (StringUtils.isNotBlank(weiXinChannelConfigSp)) {
                isServiceProvider = true;
            }
            WXPay wxPay = getWxPayReqData(transCommand.getChannelConfig(), weiXinChannelConfigSp, reqData, isServiceProvider);

            // The request map is built inside the try, so a failure while parsing the account info
            // is also wrapped as ChannelException.
            Map<String, String> result = wxPay.transfers(generateTransRequestMap(transCommand));

            // With an empty list, reverseToTransResult never takes its listed-error branch, so a
            // business failure comes back with only the third-party code and message set.
            List<String> errorCodeList = Collections.emptyList();
            return WXTransBeanUtil.reverseToTransResult(result, errorCodeList);
        } catch (Exception e) {
            log.error("trans error ", e);
            throw new ChannelException("trans error", e);
        }
    }

    /**
     * Parses the payee from the JSON account info, whose recAccNo becomes the openid, and maps the
     * command onto the transfer API's field names; check_name is fixed to NO_CHECK, so no
     * real-name check is requested.
     */
    public static Map<String, String> generateTransRequestMap(TransCommand transCommand) {
        WXPayAccount wxPayAccount = JSONObject.parseObject(transCommand.getAccountInfo(), WXPayAccount.class);

        Map<String, String> reqData = new HashMap<>();
        // 必填参数部分
        reqData.put("partner_trade_no", transCommand.getTransNum()); // 商户订单号，需保持唯一性
        reqData.put("openid", wxPayAccount.getRecAccNo()); // 收款方openId
        // 不校验真实姓名
        reqData.put("check_name", "NO_CHECK");
        // intValue drops any fraction left after the conversion to fen, so a result of 1234.5 is
        // sent as 1234.
        reqData.put("amount", BigDecimalUtil.Yuan2Fen(transCommand.getTransAmount()).intValue() + ""); // 企业付款金额，单位为分
        reqData.put("desc", transCommand.getRemark()); // 企业付款操作说明信息。必填。
        // The IP field is filled from IPUtil.getServerIp(), not from anything in the command.
        reqData.put("spbill_create_ip", IPUtil.getServerIp());

        return reqData;
    }

    @Override
    public TransQueryChannelResult queryTrans(TransQueryCommand queryCommand) {
        try {
            String weiXinChannelConfigSp = queryCommand.getProviderConfig();

            Map reqData = new HashMap();
            boolean isServiceProvider = false;
            //如果服务商模式-则走服务商合作交易
            if (StringUtils.isNotBlank(weiXinChannelConfigSp)) {
                isServiceProvider = true;
            }
            // The lookup key goes into reqData before getWxPayReqData receives the same map, and
            // that map is what gettransferinfo sends; trans instead sends a separately built map.
            reqData.putAll(generateQueryRequestMap(queryCommand));

            WXPay wxPay = getWxPayReqData(queryCommand.getChannelConfig(), weiXinChannelConfigSp, reqData, isServiceProvider);

            Map<String, String> result = wxPay.gettransferinfo(reqData);

            // This list is empty, so reverseToQueryResult treats NOT_FOUND and PARAM_ERROR replies
            // as a definite failed transfer rather than leaving them unsuccessful.
            List<String> errorCodeList = Lists.newArrayList();
            return WXTransBeanUtil.reverseToQueryResult(result, errorCodeList);
        } catch (Exception e) {
            log.error("queryTrans error ", e);
            throw new ChannelException("queryTrans error", e);
        }
    }

    /**
     * A query names the transfer only by partner_trade_no, taken from the command's transNum.
     */
    public static Map<String, String> generateQueryRequestMap(TransQueryCommand queryCommand) {
        Map<String, String> reqData = new HashMap<>();
        reqData.put("partner_trade_no", queryCommand.getTransNum());
        return reqData;
    }

}
