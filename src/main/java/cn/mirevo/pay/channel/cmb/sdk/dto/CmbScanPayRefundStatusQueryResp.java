/*
 * Holds a bank's reply to a refund status query as eight plain string fields, each with a getter
 * and setter. The class builds equals, hashCode and toString over those same eight fields.
 * Equality also consults canEqual, so equals stays symmetric when a subclass changes that check.
 * hashCode mixes the fields in the same order equals checks them, so objects that are equal always
 * hash alike.
 */
package cn.mirevo.pay.channel.cmb.sdk.dto;

/**
 * @Description: 招行扫码枪支付退款状态查询返回
 */
public class CmbScanPayRefundStatusQueryResp extends CmbBaseResp {
    /**
     * Every field keeps the text exactly as it was set, with no parsing or validation. Null is
     * allowed, and equals and hashCode treat null as a value of its own.
     */
    private String  bankOrderNo;
    private String  bankRefundSerialNo;
    private String  refundRefNo;
    private String  outRefundNum;
    private String  refundNo;
    /**
     * The amount stays a String, so nothing here rounds or compares it as a number. For example,
     * "1.0" and "1.00" are not equal under equals.
     */
    private String  refundAmount;
    private String  refundStatus;
    private String  tradeStatus;

    public String getBankOrderNo() {
        return bankOrderNo;
    }

    public String getBankRefundSerialNo() {
        return bankRefundSerialNo;
    }

    public String getRefundRefNo() {
        return refundRefNo;
    }

    public String getOutRefundNum() {
        return outRefundNum;
    }

    public String getRefundNo() {
        return refundNo;
    }

    public String getRefundAmount() {
        return refundAmount;
    }

    public String getRefundStatus() {
        return refundStatus;
    }

    public String getTradeStatus() {
        return tradeStatus;
    }

    /**
     * Setters assign directly with no checks, so the object is mutable. Changing a field after the
     * object is stored in a hash-based collection changes its hashCode, and lookups can then miss
     * it.
     */
    public void setBankOrderNo(final String bankOrderNo) {
        this.bankOrderNo = bankOrderNo;
    }

    public void setBankRefundSerialNo(final String bankRefundSerialNo) {
        this.bankRefundSerialNo = bankRefundSerialNo;
    }

    public void setRefundRefNo(final String refundRefNo) {
        this.refundRefNo = refundRefNo;
    }

    public void setOutRefundNum(final String outRefundNum) {
        this.outRefundNum = outRefundNum;
    }

    public void setRefundNo(final String refundNo) {
        this.refundNo = refundNo;
    }

    public void setRefundAmount(final String refundAmount) {
        this.refundAmount = refundAmount;
    }

    public void setRefundStatus(final String refundStatus) {
        this.refundStatus = refundStatus;
    }

    public void setTradeStatus(final String tradeStatus) {
        this.tradeStatus = tradeStatus;
    }

    @Override
    public boolean equals(final Object o) {
        // Identity shortcut: the same instance is always equal to itself, without reading any
        // field.
        if (o == this) {return true;}
        if (!(o instanceof CmbScanPayRefundStatusQueryResp)) {return false;}
        final CmbScanPayRefundStatusQueryResp other = (CmbScanPayRefundStatusQueryResp) o;
        // Asks the other object whether it accepts this class. If a subclass narrows canEqual,
        // both a.equals(b) and b.equals(a) then return false together.
        if (!other.canEqual(this)) {return false;}
        final Object this$bankOrderNo = this.getBankOrderNo();
        final Object other$bankOrderNo = other.getBankOrderNo();
        // Null-safe comparison: two nulls match, while one null and one non-null do not. The
        // method returns false at the first field that differs and skips the remaining ones.
        if (this$bankOrderNo == null ? other$bankOrderNo != null : !this$bankOrderNo.equals(other$bankOrderNo)) {return false;}
        final Object this$bankRefundSerialNo = this.getBankRefundSerialNo();
        final Object other$bankRefundSerialNo = other.getBankRefundSerialNo();
        if (this$bankRefundSerialNo == null ? other$bankRefundSerialNo != null
                : !this$bankRefundSerialNo.equals(other$bankRefundSerialNo)) {return false;}
        final Object this$refundRefNo = this.getRefundRefNo();
        final Object other$refundRefNo = other.getRefundRefNo();
        if (this$refundRefNo == null ? other$refundRefNo != null : !this$refundRefNo.equals(other$refundRefNo)) {return false;}
        final Object this$outRefundNum = this.getOutRefundNum();
        final Object other$outRefundNum = other.getOutRefundNum();
        if (this$outRefundNum == null ? other$outRefundNum != null : !this$outRefundNum.equals(other$outRefundNum)) {return false;}
        final Object this$refundNo = this.getRefundNo();
        final Object other$refundNo = other.getRefundNo();
        if (this$refundNo == null ? other$refundNo != null : !this$refundNo.equals(other$refundNo)) {return false;}
        final Object this$refundAmount = this.getRefundAmount();
        final Object other$refundAmount = other.getRefundAmount();
        if (this$refundAmount == null ? other$refundAmount != null : !this$refundAmount.equals(other$refundAmount)) {return false;}
        final Object this$refundStatus = this.getRefundStatus();
        final Object other$refundStatus = other.getRefundStatus();
        if (this$refundStatus == null ? other$refundStatus != null : !this$refundStatus.equals(other$refundStatus)) {return false;}
        final Object this$tradeStatus = this.getTradeStatus();
        final Object other$tradeStatus = other.getTradeStatus();
        if (this$tradeStatus == null ? other$tradeStatus != null : !this$tradeStatus.equals(other$tradeStatus)) {return false;}
        // Reached only when all eight field pairs match. Nothing inherited from CmbBaseResp is
        // compared, because super.equals is never called.
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        // Accepts any instance of this class or its subclasses. A subclass can override this to
        // refuse plain instances of this class.
        return other instanceof CmbScanPayRefundStatusQueryResp;
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running result by 59 and adds the field's hash, or 43 when the
        // field is null. Example: with bankOrderNo null, the first step gives 1*59+43 = 102. Later
        // steps can overflow int and wrap silently; that is harmless because only agreement with
        // equals matters.
        final int PRIME = 59;
        int result = 1;
        final Object $bankOrderNo = this.getBankOrderNo();
        result = result * PRIME + ($bankOrderNo == null ? 43 : $bankOrderNo.hashCode());
        final Object $bankRefundSerialNo = this.getBankRefundSerialNo();
        result = result * PRIME + ($bankRefundSerialNo == null ? 43 : $bankRefundSerialNo.hashCode());
        final Object $refundRefNo = this.getRefundRefNo();
        result = result * PRIME + ($refundRefNo == null ? 43 : $refundRefNo.hashCode());
        final Object $outRefundNum = this.getOutRefundNum();
        result = result * PRIME + ($outRefundNum == null ? 43 : $outRefundNum.hashCode());
        final Object $refundNo = this.getRefundNo();
        result = result * PRIME + ($refundNo == null ? 43 : $refundNo.hashCode());
        final Object $refundAmount = this.getRefundAmount();
        result = result * PRIME + ($refundAmount == null ? 43 : $refundAmount.hashCode());
        final Object $refundStatus = this.getRefundStatus();
        result = result * PRIME + ($refundStatus == null ? 43 : $refundStatus.hashCode());
        final Object $tradeStatus = this.getTradeStatus();
        result = result * PRIME + ($tradeStatus == null ? 43 : $tradeStatus.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints only the eight fields declared here, in declaration order, and shows a null field
        // as the text "null". Inherited state does not appear in the output.
        return "CmbScanPayRefundStatusQueryResp(bankOrderNo=" + this.getBankOrderNo() + ", bankRefundSerialNo="
                + this.getBankRefundSerialNo() + ", refundRefNo=" + this.getRefundRefNo() + ", outRefundNum="
                + this.getOutRefundNum() + ", refundNo=" + this.getRefundNo() + ", refundAmount="
                + this.getRefundAmount() + ", refundStatus=" + this.getRefundStatus() + ", tradeStatus="
                + this.getTradeStatus() + ")";
    }
}
