/*
 * Serializable bean pairing an account-type code with a map of account details keyed by string.
 */
package cn.mirevo.pay.business.dto.vo;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

@Data
public class TransWrongAccountDto implements Serializable {
    /**
     * 账户信息
     */
    private Map<String,Object> accountMap;
    /**
     * 账户类型
     */
    private Integer accountType;
}
