package cn.mirevo.pay.business.dto.response;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 支付主体(支付配置分组)
 */
@Data
public class PayConfigGroupDto implements Serializable {
    /**
     * One payment subject. detail lists its per-channel configuration items.
     */
    private String groupName;
    private String groupKey;
    /**
     * 是否默认支付主体,1:是，0：否
     */
    private Integer isDefault;
    private List<PayConfigGroupItem> detail;
}
