/*
 * Request to create a payment group under an enterprise, giving its name, whether it becomes the
 * default group, and the payment accounts it holds. validate runs the base corpId check first and
 * then stops at the first bad field with an IllegalArgumentException.
 */
package cn.mirevo.pay.business.dto.request;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class PayConfigGroupAddReq extends PayConfigBaseReq implements Serializable {
    /**
     * 支付分组Key
     */
    private String groupKey;
    /**
     * 分组名称
     */
    private String groupName;
    /**
     * 是否设置为默认支付分组,1:是，0：否
     */
    private Integer isDefault;
    /**
     * 分组下面的支付账号列表
     */
    private List<String> payCorpAppChannelNums;

    /**
     * 操作人
     */
    private Long operatorId;

    @Override
    public void validate() {
        super.validate();
        // The name must be non-blank and shorter than 128 characters, so a 128-character name
        // fails.
        Preconditions.checkArgument(StringUtils.isNotBlank(groupName) && StringUtils.length(groupName) < 128,
                "groupName不能为空，且长度小于128字符");
        Preconditions.checkArgument(Objects.nonNull(isDefault) && isDefault >= 0 && isDefault <= 1,
                "isDefault 不能为空，且取值为0,1");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(payCorpAppChannelNums), "payCorpAppChannelNums不能为空");
        // Every account number must be non-blank; duplicate entries are not rejected.
        for (String payCorpAppChannelNum : payCorpAppChannelNums) {
            Preconditions.checkArgument(StringUtils.isNotBlank(payCorpAppChannelNum), "payCorpAppChannelNums有元素为空");
        }
        Preconditions.checkArgument(Objects.nonNull(operatorId), "operatorId is null");
    }
}
