/*
 * Transfers funds to a payee's Alipay account and queries such transfers. trans validates the
 * command, builds a client from the channel config and sends a uni-transfer request built by
 * buildUniTransParamMap. It maps the reply to a TransChannelResult, and a PAYEE_NOT_EXIST reply
 * also stores a wrong-account PayEvent tied to the refund header found by transfer number.
 * queryTrans sends a common-query request keyed by the transfer or fund order number and maps the
 * reported status. trans turns every exception into a failed result, whereas queryTrans rethrows
 * it wrapped in a RuntimeException.
 */
package cn.mirevo.pay.channel.alipay.service;

import cn.mirevo.pay.business.dto.request.trans.AliPayAccount;
import cn.mirevo.pay.business.dto.vo.TransWrongAccountDto;
import cn.mirevo.pay.business.enums.PayEventType;
import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.business.enums.PayeeAccountType;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.channel.PayTransChannel;
import cn.mirevo.pay.channel.alipay.utils.AlipayClientUtil;
import cn.mirevo.pay.common.enums.PayMessageStatus;
import cn.mirevo.pay.common.utils.BigDecimalUtil;
import cn.mirevo.pay.common.utils.NotifyUrlUtils;
import cn.mirevo.pay.dao.entity.PayEvent;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.mapper.PayEventMapper;
import cn.mirevo.pay.dao.mapper.PayTransMapper;
import cn.mirevo.pay.trans.TransChannelResult;
import cn.mirevo.pay.trans.TransCommand;
import cn.mirevo.pay.trans.TransQueryChannelResult;
import cn.mirevo.pay.trans.TransQueryCommand;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.request.AlipayFundTransCommonQueryRequest;
import com.alipay.api.request.AlipayFundTransUniTransferRequest;
import com.alipay.api.response.AlipayFundTransCommonQueryResponse;
import com.alipay.api.response.AlipayFundTransUniTransferResponse;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("alipayTransChannel")
public class AlipayTransChannel implements PayTransChannel {

    private static final Logger log = LoggerFactory.getLogger(AlipayTransChannel.class);

    /**
     * Gateway URL passed to every client build; the public Alipay gateway is used when the
     * property is unset.
     */
    @Value("${pay.alipay.gateway:https://openapi.alipay.com/gateway.do}")
    protected String gateway;

    /**
     * Certificate root prefix passed with every client build; defaults to "cert".
     */
    @Value("${pay.certRootPrefix:cert}")
    protected String rootPrefix;

    @Autowired
    public NotifyUrlUtils notifyUrlUtils;

    @Autowired
    private PayTransMapper payTransMapper;

    @Autowired
    private PayEventMapper payEventMapper;

    @Autowired
    private AlipayClientUtil alipayClientUtil;


    @Override
    public void init() {

    }

    @Override
    public PayTransChannelType getTransChannelType() {
        // Its service code also selects the notify URL used by trans.
        return PayTransChannelType.PAY_TRANS_TYPE_ALILY_TO_ALILY;
    }

    @Override
    public TransChannelResult trans(TransCommand transCommand) {
        try {
            // Validation runs inside the try, so a rejected command comes back as a failed result
            // carrying the abbreviated message instead of an exception.
            this.validateTransCommand(transCommand);

            AlipayClient alipayClient = alipayClientUtil.payConfig2AlipayClient(this.gateway, transCommand.getChannelConfig(), this.rootPrefix);
            AlipayFundTransUniTransferRequest request = new AlipayFundTransUniTransferRequest();
            request.setNotifyUrl(notifyUrlUtils.getNotifyUrlForChannel(getTransChannelType().getServiceCode()));
            // Biz content is the JSON of the parameter map: out_biz_no, trans_amount,
            // product_code, biz_scene, payee_info and remark.
            request.setBizContent(JSONObject.toJSONString(buildUniTransParamMap(transCommand)));
            AlipayFundTransUniTransferResponse response = alipayClient.certificateExecute(request);

            log.info("alipay trans with request={},response={}", JSON.toJSONString(request), JSON.toJSONString(response));

            TransChannelResult transChannelResult = new TransChannelResult();
            // An accepted call is reported as success, with Alipay's fund order id as the out
            // number and the command's number and amount echoed back.
            if (response.isSuccess()) {

                transChannelResult.setTransNum(transCommand.getTransNum());
                transChannelResult.setOutTransNum(response.getPayFundOrderId());
                transChannelResult.setTransAmount(transCommand.getTransAmount());
                transChannelResult.setSuccess(true);

                TransStatus transStatus = null;
                // FAIL, SUCCESS, INIT and DEALING all map to dealing here, and REFUND maps to
                // refunded. A blank status leaves the status null, and any other value throws,
                // which the catch turns into a failed result.
                if (StringUtils.isNotBlank(response.getStatus())) {
                    switch (response.getStatus()) {
                        case "FAIL":
                        case "SUCCESS":
                        case "INIT":
                        case "DEALING":
                            transStatus = TransStatus.TRANS_STATUS_DEALING;
                            break;
                        case "REFUND":
                            transStatus = TransStatus.TRANS_STATUS_REFUNDED;
                            break;
                        default:
                            throw new RuntimeException("UNKNOWN Status");
                    }
                }
                transChannelResult.setTransStatus(transStatus);
            } else if (response.getSubCode().equals("PAYEE_NOT_EXIST")) {
// 打款失败且返回PAYEE_NOT_EXIST时，记录收款账户错误事件
                transChannelResult.setTransStatus(TransStatus.TRANS_STATUS_FAILED);
                transChannelResult.setSuccess(false);
                transChannelResult.setTransNum(transCommand.getTransNum());
                transChannelResult.setTransAmount(transCommand.getTransAmount());
                transChannelResult.setThirdPartCode(response.getSubCode());
                transChannelResult.setThirdPartMsg(response.getSubMsg());

                // The refund header is looked up by transfer number only to fill the event's biz
                // refund and order numbers; it may be null.
                PayRefundHeader refundHeader = payTransMapper.queryRefundHeader(transCommand.getTransNum());

                PayEvent payEvent = buildPayEvent(transCommand, refundHeader);
                // The insert runs inside the try, so a database failure discards the result built
                // above and returns the generic failure from the catch instead.
                payEventMapper.insert(payEvent);
            } else {
                // Other rejections keep Alipay's top-level code with the sub-message and carry no
                // transfer number or amount.
                log.error("trans 失败 {}", JSON.toJSONString(response));
                transChannelResult.setSuccess(false);
                transChannelResult.setThirdPartCode(response.getCode());
                transChannelResult.setThirdPartMsg(response.getSubMsg());
            }
            return transChannelResult;
        } catch (Exception e) {
            log.error("trans transCommand:{}", transCommand, e);
            TransChannelResult transChannelResult = new TransChannelResult();
            transChannelResult.setSuccess(false);
            transChannelResult.setThirdPartCode("");
            // The message is capped at 50 characters, e.g. a 120-character message becomes its
            // first 47 characters plus "..."; the third-party code is left empty.
            transChannelResult.setThirdPartMsg(StringUtils.abbreviate(e.getMessage(), 50));
            return transChannelResult;
        }
    }

    /**
     * Builds a WAITING event of type TransWrongAccount whose message is the JSON of the Alipay
     * account type and the parsed account info.
     */
    private PayEvent buildPayEvent(TransCommand transCommand, PayRefundHeader refundHeader) {
        PayEvent payEvent = new PayEvent();
        payEvent.setAppId(transCommand.getAppId());
        payEvent.setStatus(PayMessageStatus.WAITING.getValue());
        TransWrongAccountDto transWrongAccountDto = new TransWrongAccountDto();
        transWrongAccountDto.setAccountType(PayeeAccountType.ALIPAY_ACCOUNT.getType());
        transWrongAccountDto.setAccountMap(JSONObject.parseObject(transCommand.getAccountInfo()));
        payEvent.setMessage(JSON.toJSONString(transWrongAccountDto));
        payEvent.setEventType(PayEventType.TransWrongAccount.getType());
        payEvent.setBizTransNum(transCommand.getBizTransNum());
        // A random UUID with hyphens removed, giving a 32-character hex unique id.
        payEvent.setUniqueId(UUID.randomUUID().toString().replace("-", ""));
        payEvent.setCreateTime(LocalDateTime.now());
        // Without a refund header, both biz numbers become empty strings rather than null.
        payEvent.setBizRefundNum(refundHeader != null ? refundHeader.getBizRefundNum() : "");
        payEvent.setBizOrderNum(refundHeader != null ? refundHeader.getBizOrderNum() : "");
        return payEvent;
    }

    /**
     * 0 gives ALIPAY_USER_ID and 1 gives ALIPAY_LOGON_ID. Any other value throws, which trans
     * reports as a failed result.
     */
    public static String getIdentityType(int type) {
        if (type == 0) {
            return "ALIPAY_USER_ID";
        } else if (type == 1) {
            return "ALIPAY_LOGON_ID";
        }
        throw new RuntimeException("非法 type" + type);
    }


    /**
     * Account info is parsed into an AliPayAccount whose account number, identity type and name
     * form payee_info, and the transfer number becomes out_biz_no.
     */
    public static Map<String, Object> buildUniTransParamMap(TransCommand transCommand) throws AlipayApiException {

        AliPayAccount aliPayAccount = JSONObject.parseObject(transCommand.getAccountInfo(), AliPayAccount.class);
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("out_biz_no", transCommand.getTransNum());
        // toString keeps the BigDecimal's scale, e.g. 10.50 is sent as "10.50".
        paramMap.put("trans_amount", transCommand.getTransAmount().toString());
        paramMap.put("product_code", "TRANS_ACCOUNT_NO_PWD");
        paramMap.put("biz_scene", "DIRECT_TRANSFER");
        Map<String, String> payeeInfo = Maps.newHashMap();
        payeeInfo.put("identity", aliPayAccount.getRecAccNo());
        payeeInfo.put("identity_type", getIdentityType(aliPayAccount.getIdentityType()));
        payeeInfo.put("name", aliPayAccount.getName());
        paramMap.put("payee_info", payeeInfo);
        // The remark is cut to 60 characters, e.g. a 75-character remark becomes 57 characters
        // plus "...".
        paramMap.put("remark", StringUtils.abbreviate(transCommand.getRemark(), 60));

        return paramMap;
    }

    @Override
    public TransQueryChannelResult queryTrans(TransQueryCommand queryCommand) {
        try {
            // At least one of transNum or outTransNum must be non-blank; a failed check is wrapped
            // and rethrown like every other error in this method.
            Preconditions.checkArgument(!StringUtils.isAllBlank(queryCommand.getTransNum(), queryCommand.getOutTransNum()), "transNum和outTransNum不能同时为空,当都传时,优先级为:outTransNum>transNum");

            AlipayClient alipayClient = alipayClientUtil.payConfig2AlipayClient(this.gateway, queryCommand.getChannelConfig(), this.rootPrefix);

            AlipayFundTransCommonQueryRequest request = new AlipayFundTransCommonQueryRequest();
            // Resolves to the TransQueryCommand overload, which needs no account info.
            request.setBizContent(JSONObject.toJSONString(buildUniTransParamMap(queryCommand)));

            AlipayFundTransCommonQueryResponse response = alipayClient.certificateExecute(request);

            TransQueryChannelResult transQueryResult = new TransQueryChannelResult();
            log.info("queryTrans with req={},result={}", request, response);

            // Unlike trans, the query maps SUCCESS and FAIL to final states, keeps INIT and
            // DEALING as dealing, and maps REFUND to refunded. A blank status leaves it null and
            // any other value throws. The echoed transfer number comes from the query command and
            // may be blank when only the out number was given.
            if (response.isSuccess()) {
                transQueryResult.setTransNum(queryCommand.getTransNum());
                transQueryResult.setOutTransNum(response.getPayFundOrderId());
                // The amount is taken from Alipay's reply rather than from the query command.
                transQueryResult.setTransAmount(BigDecimalUtil.newBigDecimal(response.getTransAmount()));

                TransStatus transStatus = null;
                if (StringUtils.isNotBlank(response.getStatus())) {
                    switch (response.getStatus()) {
                        case "SUCCESS":
                            transStatus = TransStatus.TRANS_STATUS_SUCC;
                            break;
                        case "FAIL":
                            transStatus = TransStatus.TRANS_STATUS_FAILED;
                            break;
                        case "INIT":
                        case "DEALING":
                            transStatus = TransStatus.TRANS_STATUS_DEALING;
                            break;
                        case "REFUND":
                            transStatus = TransStatus.TRANS_STATUS_REFUNDED;
                            break;
                        default:
                            throw new RuntimeException("UNKNOWN Status");
                    }
                }
                transQueryResult.setTransStatus(transStatus);
                transQueryResult.setSuccess(true);
            } else {
                log.error("query trans 失败 {}", JSON.toJSONString(response));
                transQueryResult.setSuccess(false);
                transQueryResult.setThirdPartCode(response.getCode());
                // The failure message joins msg and sub-msg with no separator.
                transQueryResult.setThirdPartMsg(response.getMsg() + response.getSubMsg());
            }
            return transQueryResult;
        } catch (Exception e) {
            log.error("trans transQueryCommand:{}", queryCommand, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Both ids are put as given, so either may be null or blank; queryTrans only ensures they are
     * not both blank.
     */
    public static Map<String, Object> buildUniTransParamMap(TransQueryCommand transQueryCommand) {
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("out_biz_no", transQueryCommand.getTransNum());
        paramMap.put("pay_fund_order_id", transQueryCommand.getOutTransNum());
        paramMap.put("product_code", "TRANS_ACCOUNT_NO_PWD");
        paramMap.put("biz_scene", "DIRECT_TRANSFER");
        return paramMap;
    }

    /**
     * Checks in order: a non-null command, the command's own validate, an amount from 0.1 to
     * 100000000 inclusive, and non-blank account info. For example, 0.09 fails and 0.10 passes.
     * Each failed check throws IllegalArgumentException with its message.
     */
    public void validateTransCommand(TransCommand transCommand) {
        Preconditions.checkArgument(Objects.nonNull(transCommand), "transCommand不能为空");
        transCommand.validate();
        Preconditions.checkArgument(Objects.nonNull(transCommand.getTransAmount()) &&
                transCommand.getTransAmount().compareTo(BigDecimalUtil.newBigDecimal("0.1")) >= 0 &&
                transCommand.getTransAmount().compareTo(BigDecimalUtil.newBigDecimal("100000000")) <= 0, "transAmount 不能为空,且最少0.1元,精确到分");
        Preconditions.checkArgument(StringUtils.isNotBlank(transCommand.getAccountInfo()), "accountInfo 不能为空");

    }
}
