/*
 * Maps pay_corp_app, which links a corporation id to a business line id and keeps the corporation
 * name beside them. Each row is one pairing, so a corporation tied to several business lines has
 * several rows.
 */
package cn.mirevo.pay.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 企业与业务线关系
 */
@Data
@TableName("pay_corp_app")
public class PayCorpApp implements Serializable {

    /**
     * Serialization version is fixed at 1L for this Serializable row.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键自增
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 企业id
     */
    private String corpId;

    /**
     * 业务线id
     */
    private String appId;

    /**
     * 企业名称
     */
    private String corpName;

    /**
     * 创建人
     */
    private Long createBy;

    /**
     * 创建时间
     */
    private LocalDateTime createTime;

    /**
     * 更新人
     */
    private Long updateBy;

    /**
     * 更新时间
     */
    private LocalDateTime updateTime;

    /**
     * 是否删除
     */
    private Long isDeleted;
}
