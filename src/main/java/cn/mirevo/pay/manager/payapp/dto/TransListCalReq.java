/*
 * Wraps a transaction list query with a selection mode and checks the pair before use; validate
 * throws IllegalArgumentException at the first rule that fails.
 */
package cn.mirevo.pay.manager.payapp.dto;

import cn.mirevo.pay.dao.dto.TransListQueryReq;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class TransListCalReq {
    /** 交易查询信息*/
    private TransListQueryReq query;
    /** 选择方式, 取值0~2, 为空或0时为勾选模式*/
    private Integer selectMode;

    public void validate() {
        Preconditions.checkArgument(selectMode == null || (selectMode >=0 && selectMode <= 2), "选择模式必须在0,2之间");
        if (Objects.isNull(selectMode) || selectMode == 0) {
            // Turns a missing mode into 0, so later readers never see null.
            this.selectMode = 0;
            Preconditions.checkArgument(Objects.nonNull(query), "query不能为空");
            // Tick mode needs at least one selected request id.
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(query.getSelectedRequestId()), "勾选模式下,selectedRequestId不能为空");
        } else {
            Preconditions.checkArgument(Objects.nonNull(query), "query不能为空");
            // Modes 1 and 2 leave the remaining checks to the query itself.
            query.validate();
        }
    }
}
