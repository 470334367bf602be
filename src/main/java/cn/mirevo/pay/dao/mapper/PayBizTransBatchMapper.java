package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.dto.PayTransBatchStatistics;
import cn.mirevo.pay.dao.dto.TransBatchListQuery;
import cn.mirevo.pay.dao.entity.PayBizTransBatch;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 打款批次表 Mapper 接口
 * </p>
 *
 */
public interface PayBizTransBatchMapper extends SuperMapper<PayBizTransBatch> {

    /**
     * 打款批次列表
     *
     * @param query 查询条件
     * @return 打款批次列表
     */
    List<PayBizTransBatch> queryList(TransBatchListQuery query);

    /**
     * 同条件查询的打款批次总数（用于分页）
     *
     * @param query 查询条件
     * @return 总数
     */
    Integer countList(TransBatchListQuery query);

    /**
     * 按批次统计打款单的数目和金额
     *
     * @param batchNums 批次号
     * @return 每个批次的统计（批次下没有打款单时不返回该批次）
     */
    List<PayTransBatchStatistics> statistics(@Param("batchNums") Collection<String> batchNums);
}
