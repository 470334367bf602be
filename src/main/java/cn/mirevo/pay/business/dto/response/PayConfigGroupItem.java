/*
 * Adds a groupKey string to the inherited PayConfigChannelItem fields.
 */
package cn.mirevo.pay.business.dto.response;

import lombok.Data;

import java.io.Serializable;

@Data
public class PayConfigGroupItem extends PayConfigChannelItem implements Serializable {
    private String groupKey;
}
