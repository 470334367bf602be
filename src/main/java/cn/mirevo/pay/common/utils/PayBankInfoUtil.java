/*
 * Derives bank abbreviations and display names from bank type strings of the form ABBR_SUFFIX. The
 * type is split on underscores, and a split into exactly two parts takes the first part as the
 * abbreviation. Any other shape keeps the whole string. A name map, when present, translates the
 * abbreviation into a name.
 */
package cn.mirevo.pay.common.utils;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class PayBankInfoUtil {

    private PayBankInfoUtil(){
        throw new UnsupportedOperationException();
    }

    /**
     * Blank input gives null. An empty or null map returns the abbreviation unchanged. Otherwise
     * the map's entry is returned, which is null when the abbreviation is absent.
     */
    public static String generateBankName(String bankAbbr, Map<String,String> bankNameMap){
       if(StringUtils.isBlank(bankAbbr)){
           return null;
       }

       if(MapUtils.isEmpty(bankNameMap)){
           return bankAbbr;
       }

       return bankNameMap.get(bankAbbr);
    }

    public static String generateBankNameByBankType(String bankType, Map<String,String> bankNameMap){
        // Blank input yields an empty array and so returns null here. Any other input yields one
        // or two elements.
        String[] bankInfo = generateBankInfoByType(bankType);
        if(ArrayUtils.isEmpty(bankInfo)){
            return null;
        }

        String bankAbbr = null;
        // Only a two-part split goes through the map. For example, "ICBC_DEBIT" looks up "ICBC".
        if(ArrayUtils.getLength(bankInfo) == 2){
            bankAbbr = bankInfo[0];

            if(MapUtils.isEmpty(bankNameMap)){
                return bankAbbr;
            }
            return bankNameMap.get(bankAbbr);
        }

        // A one-part result returns the raw type as is, without consulting the map.
        return bankType;
    }

    /**
     * 获取银行缩写，按 "_" 拆分后取第一段
     */
    public static String generateBankAbbrByType(String bankType) {
        if(StringUtils.isBlank(bankType)){
            return null;
        }

        // StringUtils.split merges adjacent separators and drops empty tokens. So "A__B" gives
        // ["A","B"], while "_A" gives ["A"] and falls through to return the whole string.
        String[] banks = StringUtils.split(bankType,"_");
        if(ArrayUtils.isNotEmpty(banks) && ArrayUtils.getLength(banks) == 2){
            return banks[0];
        }

        return bankType;
    }

    public static String[] generateBankInfoByType(String bankType){
        if(StringUtils.isBlank(bankType)){
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }

        // The same splitting rule as generateBankAbbrByType. "A_B_C" has three parts and is not
        // treated as a pair.
        String[] banks = StringUtils.split(bankType,"_");
        if(ArrayUtils.isNotEmpty(banks) && ArrayUtils.getLength(banks) == 2){
            return banks;
        }

        // Wraps the original string as a one-element array, which callers tell apart from the
        // two-element case by its length.
        return ArrayUtils.toArray(bankType);
    }
}
