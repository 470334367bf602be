/*
 * Maps pay_config_group, a named payment configuration group owned by a corporation, where
 * isDefault marks the default group. isDeleted carries @TableLogic, so MyBatis-Plus turns its
 * generated deletes into updates of that column and leaves deleted rows out of its generated
 * queries.
 */
package cn.mirevo.pay.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 支付配置组
 */
@Data
@TableName("pay_config_group")
public class PayConfigGroup implements Serializable {

    /**
     * Serialization version is pinned at 1L.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键自增
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 组编号
     */
    private String num;

    /**
     * 企业id
     */
    private String corpId;

    /**
     * 组名称
     */
    private String groupName;

    /**
     * 是否默认
     */
    private Integer isDefault;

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
    @TableLogic
    private Long isDeleted;
}
