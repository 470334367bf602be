/*
 * Names a business order and an optional list of trans numbers. validate requires the order number
 * and changes a null or empty list into a new mutable list.
 */
package cn.mirevo.pay.business.dto.request;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class RefundQueryReq implements Serializable {

    private String bizOrderNum;

    private List<String> bizTransNums;

    public void validate() {

        Preconditions.checkArgument(StringUtils.isNotBlank(bizOrderNum),
                "bizOrderNum can not be null or empty");

        // Because validate changes the list, callers can iterate bizTransNums without a null check
        // only after validate has run.
        if (CollectionUtils.isEmpty(bizTransNums)) {
            this.bizTransNums = Lists.newArrayList();
        }

    }

}
