/*
 * Request for the pay configs in one group, paged by pageDto. Validation runs the parent's checks
 * first and then requires groupKey.
 */
package cn.mirevo.pay.business.dto.request;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class PayConfigGroupReq extends PayConfigBaseReq {

    private String groupKey;

    private Integer channelType;

    private PageDto pageDto;

    @Override
    public void validate() {
        super.validate();
        // isNotBlank rejects null, empty and whitespace-only keys.
        Preconditions.checkArgument(StringUtils.isNotBlank(groupKey),
                "groupKey is null or empty");

    }

}
