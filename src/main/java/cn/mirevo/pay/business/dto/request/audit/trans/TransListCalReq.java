package cn.mirevo.pay.business.dto.request.audit.trans;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 打款勾选统计请求, 校验同管理端的TransListCalReq, 查询条件为SCRM的TransListQueryReq
 */
@Data
public class TransListCalReq implements Serializable {
    /** 交易查询信息*/
    private TransListQueryReq query;
    /** 选择方式, 取值0~2, 为空或0时为勾选模式*/
    private Integer selectMode;

    public void validate() {
        // Null is allowed and is treated as mode 0. Values outside 0 to 2 throw
        // IllegalArgumentException.
        Preconditions.checkArgument(selectMode == null || (selectMode >=0 && selectMode <= 2), "选择模式必须在0,2之间");
        Preconditions.checkArgument(Objects.nonNull(query), "query不能为空");
        // Checked-item mode normalises selectMode to 0 and needs only the selected request ids.
        // Modes 1 and 2 run full query validation instead.
        if (Objects.isNull(selectMode) || selectMode == 0) {
            this.selectMode = 0;
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(query.getSelectedRequestId()), "勾选模式下,selectedRequestId不能为空");
        } else {
            query.validate();
        }
    }
}
