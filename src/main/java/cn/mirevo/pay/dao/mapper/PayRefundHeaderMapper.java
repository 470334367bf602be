package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.dto.PayRefundQuery;
import cn.mirevo.pay.dao.dto.RefundListItem;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Mapper for refund headers. The inline lookups skip rows with is_deleted set.
 * queryPayRefundHeader and countPayRefundHeader must get the same query so the page total matches.
 * updateStatusByBizRefundNums binds the refund numbers under the name list.
 */
public interface PayRefundHeaderMapper extends SuperMapper<PayRefundHeader> {

    /**
     * 根据业务单号查询退款单头
     *
     * @param bizOrderNum 业务单号
     * @return 退款单头列表
     */
    @Select("select * from pay_refund_header where biz_order_num=#{bizOrderNum} and is_deleted=0")
    List<PayRefundHeader> queryByBizOrderNum(@Param("bizOrderNum") String bizOrderNum);


    /**
     * 查询退款单列表
     *
     * @param query 查询条件
     * @return 退款单列表
     */
    List<RefundListItem> queryPayRefundHeader(PayRefundQuery query);


    /**
     * 同条件查询的总个数（用于分页）
     *
     * @param query 查询条件
     * @return 总个数
     */
    Integer countPayRefundHeader(PayRefundQuery query);


    /**
     * 根据业务退款单号更新退款单头状态
     *
     * @param bizRefundNums 业务退款单号
     * @param status 状态
     * @param operatorId 操作人
     */
    void updateStatusByBizRefundNums(@Param("list") Collection<String> bizRefundNums,@Param("status") int status,@Param("operatorId") Long operatorId);

    /**
     * 通过业务退款单号，获取退单信息
     * @param bizRefundNum 业务退款单号
     * @return 退单
     */
    @Select("select * from pay_refund_header where biz_refund_num=#{bizRefundNum} and is_deleted=0 limit 1")
    PayRefundHeader queryByBizRefundNum(@Param("bizRefundNum") String bizRefundNum);
}
