/*
 * Lombok @Data filter for listing merchant app configs by channel, app type, text query and owning
 * app, with optional paging.
 */
package cn.mirevo.pay.dao.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class PayMchAppConfigQuery {

    private String channelCode;
    private Integer appType;
    private String appQuery;
    private String belongAppId;
    private PageDto pageDto;

    /**
     * The body is empty, so any field values, nulls included, pass.
     */
    public void validate(){
    }

}
