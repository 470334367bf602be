/*
 * Enumerates whether a record has been checked for conversion into a transfer, and if so whether a
 * transfer was generated.
 */
package cn.mirevo.pay.business.status;

public enum ConvertTransferStatus {
    // 未检查
    NOT_CHECK(0, "未检查"),
    // 检查并生成转账
    CHECK_AND_CONVERT(1, "检查并生成转账"),
    // 检查后不需要生成转账
    CHECK_AND_NOT_CONVERT(2, "检查后不需要生成转账");

    /**
     * Codes 0, 1 and 2 follow declaration order.
     */
    private int status;
    private String desc;

    public int getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }

    ConvertTransferStatus(int status, String desc) {
        this.status = status;
        this.desc = desc;
    }
}
