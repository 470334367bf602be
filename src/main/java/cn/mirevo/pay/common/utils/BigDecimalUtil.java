/*
 * Converts amounts between yuan and fen with BigDecimal, rounding half up.
 */
package cn.mirevo.pay.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额工具,分与元的换算
 */
public class BigDecimalUtil {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private BigDecimalUtil() {
        throw new UnsupportedOperationException();
    }

    public static BigDecimal newBigDecimal(String value) {
        return new BigDecimal(value);
    }

    /**
     * 元转分
     */
    public static BigDecimal Yuan2Fen(BigDecimal yuan) {
        // Multiplies by 100 and rounds half up to a whole number: 12.345 becomes 1234.5, then
        // 1235.
        return yuan.multiply(HUNDRED).setScale(0, RoundingMode.HALF_UP);
    }

    /**
     * 分(字符串)转元
     */
    public static BigDecimal centStrToYuan(String cents) {
        // Divides by 100 to two decimals, half up, so "1999" gives 19.99. A non-numeric string
        // throws NumberFormatException.
        return new BigDecimal(cents).divide(HUNDRED, 2, RoundingMode.HALF_UP);
    }
}
