/*
 * Maps pay_config_group_ext, which lists offline channels in a configuration group by channel code
 * and channel type, not through a corporation channel row. groupKey holds the group number.
 * @TableLogic on isDeleted makes MyBatis-Plus delete by setting the flag and filter flagged rows
 * out of its generated queries.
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
 * 支付配置组的线下渠道
 */
@Data
@TableName("pay_config_group_ext")
public class PayConfigGroupExt implements Serializable {

    /**
     * Kept at 1L so serialized entities stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键自增
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 编号
     */
    private String num;

    /**
     * 企业id
     */
    private String corpId;

    /**
     * 组编号
     */
    private String groupKey;

    /**
     * 支付渠道编码
     */
    private String channelCode;

    /**
     * 支付渠道类型
     */
    private Integer channelType;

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
