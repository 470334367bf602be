/*
 * Paged transaction-record query scoped to a corp, with app, business type, transaction number and
 * trade date range as further filters that validate leaves unchecked.
 */
package cn.mirevo.pay.business.dto.request;

import com.google.common.base.Preconditions;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class WsTransRecordListReq implements Serializable {

    private String bizTransNum;

    private PageDto pageDto;

    private String corpId;

    private String appId;

    private String businessType;

    private Date tradeStartDate;

    private Date tradeEndDate;

    public void validate() {
        // A blank corpId fails first with IllegalArgumentException, before paging is checked.
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId 不能为空");
        // Missing paging raises BusinessException with PARAM_ERROR instead.
        if (pageDto == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "分页信息不能为空");
        }
    }

}
