/*
 * Stand-in for the maker's com.kuaike common library (not served by any registry):
 * the paging parameters and results the project's queries use.
 */
package com.kuaike.common.sqlbuilder.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class PageDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer pageNum;

    private Integer pageSize;

    /**
     * 总条数
     */
    private Integer count;

    /**
     * 当前页条数
     */
    private Integer curPageCount;

    /**
     * 分页查询的起始行,pageNum从1开始
     */
    public Integer getOffset() {
        return pageNum == null || pageSize == null ? null : (pageNum - 1) * pageSize;
    }
}
