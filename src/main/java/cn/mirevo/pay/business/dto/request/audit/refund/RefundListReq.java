/*
 * Holds the filters and paging for a refund list query: single query strings, lists of statuses,
 * types, refund numbers and order numbers, an application-time range, excluded merchant ids and a
 * PageDto. Only validate() checks anything, and it checks only the status list.
 */
package cn.mirevo.pay.business.dto.request.audit.refund;

import cn.mirevo.pay.business.status.RefundHeaderStatus;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class RefundListReq implements Serializable {

    private String corpId;

    /**
     * 退款申请单号
     */
    private String bizRefundNumQuery;

    /**
     *订单编号
     */
    private String bizOrderNumQuery;

    /**
     * 退款单状态
     * @see RefundHeaderStatus
     */
    private List<Integer> refundStatusList;

    /**
     * 退款类型：线上、线下
     */
    private List<Integer> refundTypeList;

    /**
     * 手机号
     */
    private String phoneQuery;

    /**
     * 退款批次号
     */
    private String batchNumQuery;


    /**
     * 发起申请时间，开始
     */
    private Date startTime;

    /**
     * 发起申请时间，结束
     */
    private Date endTime;

    /**
     * 退款申请单号
     */
    private List<String> bizRefundNums;

    /**
     *订单
     */
    private List<String> bizOrderNums;
    /**
     * 分页信息
     */
    private PageDto pageDto;

    /**
     * 排除的商户
     */
    private List<String> excludeBizCorpIds;

    /**
     * Throws IllegalArgumentException when any entry of refundStatusList fails to resolve through
     * RefundHeaderStatus.get; a null or empty list passes without a check.
     */
    public void validate(){
        if(CollectionUtils.isNotEmpty(refundStatusList)){
            for (Integer refundStatus : refundStatusList) {
                // Entries are checked in list order, and the first unresolvable one stops the
                // loop; the message does not name the failing value.
                Preconditions.checkArgument(Objects.nonNull(RefundHeaderStatus.get(refundStatus)), "refundStatusList中状态非法");
            }
        }
    }
}
