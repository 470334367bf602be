/*
 * Carries the filters for a refund search: app scope, status and type lists, text filters, a time
 * window and paging. Lombok generates the accessors and an empty constructor, so callers fill
 * fields one by one.
 */
package cn.mirevo.pay.dao.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PayRefundQuery {

    public void validate() {
    }

    private Collection<String> appIds;

    private String appId;

    private Integer sourceType;

    private String bizRefundNumQuery;

    private String bizOrderNumQuery;

    private List<Integer> refundStatusList;

    private List<Integer> refundTypeList;

    private String phoneQuery;

    private String batchNumQuery;

    private Date startTime;

    private Date endTime;

    /**
     * Paging settings for the result list, held in the shared PageDto type.
     */
    private PageDto pageDto;

    private List<String> bizRefundNums;

    private List<String> bizOrderNums;
}
