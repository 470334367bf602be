/*
 * Holds the identifiers used to look up one transfer; validate() throws IllegalArgumentException
 * unless at least one of the three is non-blank.
 */
package cn.mirevo.pay.business.dto.request;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class TransQueryRequest implements Serializable {

    private String bizTransNum;

    private String transNum;

    private String requestId;

    public void validate() {
        // Blank means null, empty or whitespace-only, so a lone space does not count as an
        // identifier.
        Preconditions.checkArgument(StringUtils.isNotBlank(bizTransNum) || StringUtils.isNotBlank(transNum)
                || StringUtils.isNotBlank(requestId), "bizTransNum,transNum,requestId不能同时为空");
    }


}
