package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.dto.RefundAuditDto;
import cn.mirevo.pay.dao.dto.TransBatchItemQuery;
import cn.mirevo.pay.dao.entity.PayBizTransBatchRelation;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 打款批次与打款单关系表 Mapper 接口
 * </p>
 *
 */
public interface PayBizTransBatchRelationMapper extends SuperMapper<PayBizTransBatchRelation> {

    /**
     * 查询打款批次下打款单的业务请求号
     *
     * @param query 查询条件
     * @return 业务请求号列表
     */
    List<String> queryRequestIdsByQuery(TransBatchItemQuery query);

    /**
     * 同条件查询的打款单总数（用于分页）
     *
     * @param query 查询条件
     * @return 总数
     */
    Integer countByQuery(TransBatchItemQuery query);

    /**
     * 查询打款单所在批次的审核备注
     *
     * @param bizTransNums 业务打款单号
     * @return 业务打款单号（放在bizRefundNum中）和备注
     */
    List<RefundAuditDto> queryRemarkByBizTransNums(@Param("bizTransNums") Collection<String> bizTransNums);
}
