/*
 * Maps pay_cert, which stores a certificate file's raw bytes and file name, keyed by business
 * type, business id and channel code. @TableId with IdType.AUTO leaves the id to the database, and
 * MyBatis-Plus fills it back into the entity after insert.
 */
package cn.mirevo.pay.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 证书
 */
@Data
@TableName("pay_cert")
public class PayCert implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 主键自增
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 业务类型
     */
    private Integer bizType;

    /**
     * 业务id
     */
    private String bizId;

    /**
     * 支付渠道编码
     */
    private String channelCode;

    /**
     * 文件名
     */
    private String fileName;

    /**
     * 证书内容
     */
    private byte[] certBlob;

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
