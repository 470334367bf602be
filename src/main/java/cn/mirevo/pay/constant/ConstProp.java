/*
 * Holds shared constants for the payment code. These are Chinese user-facing tips for when a
 * locked operation is already running, plus key prefixes for locks, amount quotas and per-second
 * trade counters. Most prefixes end in an underscore, so appending an id yields one key per
 * record: REFUND_BATCH_LOCK_ plus 42 gives REFUND_BATCH_LOCK_42. Every member is static and the
 * class cannot be instantiated.
 */
package cn.mirevo.pay.constant;

public class ConstProp {

    /**
     * The constructor is protected rather than private, but its body throws, so neither direct
     * construction nor a subclass constructor chaining to it can produce an instance.
     */
    protected ConstProp() {
        throw new UnsupportedOperationException();
    }

    /**
     * This generic message means the channel does not support this service by default; it carries
     * no lock or key.
     */
    public static final String TIP = "该渠道默认不支持此服务";
    // 锁相关
    public static final String REFUND_WITH_SINGLE_TRANS_LOCK_TIP = "当前退转正在处理中,请稍后重试";
    /**
     * Each tip in this group is a Chinese message saying the named operation is in progress and to
     * retry later, the same form as REFUND_WITH_SINGLE_TRANS_LOCK_TIP above.
     */
    public static final String SINGLE_TRANS_LOCK_TIP = "当前转账正在处理中,请稍后重试";
    public static final String REPAY_LOAN_LOCK_TIP = "当前还款正在处理中,请稍后重试";
    public static final String BATCH_ORDER_RECEIPT_LOCK_TIP = "支付票据正在同步中,请稍后重试";
    public static final String ORDER_CLOSE_OR_RESET_LOCK_TIP = "当前支付单正在操作中,请稍后重试";
    public static final String AUTO_REPAY_LOCK_TIP = "自动还款正在处理中,请稍后重试";

    /**
     * The trailing underscore on each lock prefix keeps keys for different ids apart.
     */
    public static final String REFUND_BATCH_LOCK = "REFUND_BATCH_LOCK_";
    public static final String DISBURSEMENT_AUTHORIZE_LOCK = "DISBURSEMENT_AUTHORIZE_LOCK_";
    public static final String DISBURSEMENT_AUTHORIZE_EDIT_LOCK = "DISBURSEMENT_AUTHORIZE_EDIT_LOCK_";
    public static final String CONFIRM_LOAN_REPAY_BATCH_LOCK = "CONFIRM_LOAN_REPAY_BATCH_LOCK_";
    public static final String PAY_ALERT_LOCK = "PAY_ALERT_LOCK_";
    public static final String PAY_MONITOR_LOCK = "PAY_MONITOR_LOCK_";
    public static final String COMPENSATE_REFUND_HEADER_LOCK = "COMPENSATE_REFUND_HEADER_LOCK_";
    public static final String TRANS_BATCH_LOCK = "TRANS_BATCH_LOCK_";
    public static final String REPAY_BATCH_LOCK = "REPAY_BATCH_LOCK_";
    public static final String AUTO_REPAY_LOCK = "AUTO_REPAY_LOCK_";
    public static final String BATCH_ORDER_RECEIPT_LOCK = "BATCH_ORDER_RECEIPT_LOCK_";
    public static final String REFUND_CHANNEL_CONFIG_LOCK = "REFUND_CHANNEL_CONFIG_LOCK_";

    /**
     * 限额 key
     */
    public static final String TRANS_AMOUNT_QUOTA = "TRANS_AMOUNT_QUOTA_";

    /**
     * 交易次数Redis用
     */
    public static final String TRADE_PER_SECOND_WALK_MCH = "TRADE_PER_SECOND_WALK_MCH_";
    /**
     * This is the companion to TRADE_PER_SECOND_WALK_MCH_; the two values differ only in their
     * last segment, so keys built from them do not collide.
     */
    public static final String TRADE_PER_SECOND_WALK_TTL = "TRADE_PER_SECOND_WALK_TTL_";

    /**
     * 退款锁
     */
    public static final String EXECUTE_REFUND_LOCK = "EXCUTE_REFUND_LOCK_";

    /**
     * 订单状态修改锁
     */
    public static final String ORDER_STATUS_LOCK = "ORDER_STATUS_LOCK_";

    /**
     * 学员被动关闭退款订单的锁
     */
    public static final String REFUND_PASSIVE_LOCK = "REFUND_PASSIVE_LOCK_";

    /**
     * 学员被动关闭退款订单的批量锁
     */
    public static final String BATCH_REFUND_PASSIVE_LOCK = "BATCH_REFUND_PASSIVE_LOCK_";

    /**
     * 还款状态修改锁
     */
    public static final String REPAY_STATUS_LOCK = "REPAY_STATUS_LOCK_";

    /**
     * 订单放款锁
     */
    public static final String ORDER_LOAN_LOCK = "ORDER_LOAN_LOCK_";

    /**
     * 退汇锁
     */
    public static final String RETURN_REMITTANCE_LOCK = "RETURN_REMITTANCE_LOCK_";

    /**
     * 退汇转账锁
     */
    public static final String RETURN_REMITTANCE_TRANS_LOCK = "RETURN_REMITTANCE_TRANS_LOCK_";

    /**
     * 退汇账单锁
     */
    public static final String RETURN_REMITTANCE_BILL_LOCK = "RETURN_REMITTANCE_BILL_LOCK_";

    /**
     * 渠道账单下载锁
     */
    public static final String LOCAL_BILL_LOCK = "LOCAL_BILL_LOCK_";
    /**
     * 退款状态修改锁
     */
    public static final String REFUND_STATUS_LOCK = "REFUND_STATUS_LOCK_";
    /**
     * 转账状态修改锁
     */
    public static final String TRANS_STATUS_LOCK = "TRANS_STATUS_LOCK_";

    /**
     * 学员多缴补偿转正式锁
     */
    public static final String ORDER_EXCESS_LOCK = "ORDER_EXCESS_LOCK_";

    /**
     * 支付APPID
     */
    public static final String PAY_APP_ID = "PAY_APP_ID_";

    /**
     * This is a single hyphen separator with no trailing underscore, unlike the key prefixes.
     */
    public static final String FREQUENCY_SEPARATE = "-";
    /**
     * 伪装失败code
     */
    public static final String INVENTED_FAIL_CODE = "INVENTED_FAIL_CODE";
    /**
     * 操作人id
     */
    public static final String PAY_OPERATOR_LOG_ID = "PAY_OPERATOR_LOG_ID";

    /**
     * 支付回调类前缀 PAY_CALLBACK_PREFIX_
     */
    public static final String PAY_CALLBACK_PREFIX = "PAY_CALLBACK_PREFIX_";

    /**
     * 默认延时的分钟数. -15
     */
    public static final int DEFAULT_DELAY_MINUTE = -15;

    /**
     * 提现批次锁
     */
    public static final String SWEEP_BATCH_LOCK  = "SWEEP_BATCH_LOCK_";

    /**
     * 提现批次子订单生成锁
     */
    public static final String SWEEP_DETAIL_BATCH_LOCK = "SWEEP_DETAIL_BATCH_LOCK_";

    /**
     * Unlike the other lock prefixes, this value has no trailing underscore, so an id appended
     * directly joins onto the final K.
     */
    public static final String STUDENT_REPAY_LOCK="STUDENT_REPAY_LOCK";
}
