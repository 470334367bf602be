/*
 * Maps one row of the pay_app table, describing a business line that calls the payment service. It
 * holds the line's number and app id, access IP whitelist, secret and RSA public key, and the
 * enable and encryption switches. It also stores a type code matching PayAppType and a callback
 * type. Four callback addresses separate order, refund, transfer and audit-event notifications.
 * The id comes from database auto-increment through IdType.AUTO, and audit columns record who
 * created and last updated the row and when.
 */
package cn.mirevo.pay.dao.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 业务线
 */
@Data
@TableName("pay_app")
public class PayApp implements Serializable {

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
     * 业务线id
     */
    private String appId;

    /**
     * 业务线名称
     */
    private String businessName;

    /**
     * 访问ip白名单
     */
    private String accessIps;

    /**
     * 密钥
     */
    private String secret;

    /**
     * RSA公钥
     */
    private String publicKey;

    /**
     * 是否启用
     */
    private Boolean enable;

    /**
     * 回调方式
     */
    private Integer callbackType;

    /**
     * 是否加密
     */
    private Boolean isEncrypt;

    /**
     * 业务线类型
     */
    private Integer type;

    /**
     * 下单消息回调地址
     */
    private String callbackOrderUrl;

    /**
     * 退款消息回调地址
     */
    private String callbackRefundUrl;

    /**
     * 转账消息回调地址
     */
    private String callbackTransUrl;

    /**
     * 审核事件回调地址
     */
    private String callbackEventUrl;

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
