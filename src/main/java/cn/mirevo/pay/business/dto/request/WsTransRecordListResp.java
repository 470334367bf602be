/*
 * One transaction record as a flat serializable bean whose accessors Lombok's @Data generates.
 */
package cn.mirevo.pay.business.dto.request;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * @Description 流水查询
 */
@Data
public class WsTransRecordListResp implements Serializable {

    private String bizTransNum;

    private String corpId;

    private String appId;

    private String cardNo;

    private String acSrlNo;

    private String bizNo;

    private String transNum;

    private Date commitTime;

    private Date tradeTime;

    private String tradeName;

    private String tradeInOutFlag;

    /**
     * Amounts are kept as strings, so callers must parse them before any arithmetic, and no
     * rounding happens here.
     */
    private String tradeAmt;

    private String balAmt;

    private String oppositeName;

    private String oppositeCardNo;

    private String oppositeOrgName;

    private String tradeRemark;

    /**
     * Boxed Integer, so the status can be null when unset.
     */
    private Integer fetchFileStatus;

    private String fileUrl;

    private String boNo;

    private Date createTime;

}
