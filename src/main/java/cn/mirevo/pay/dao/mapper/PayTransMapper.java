package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.dto.TransListQueryReq;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * <p>
 * 打款 Mapper 接口
 * </p>
 *
 */
public interface PayTransMapper extends SuperMapper<PayTrans> {

    /**
     * 查询打款单对应的退款单信息
     * @param transNum 打款单号
     * @return 退款单信息
     */
    @Select("select h.* from pay_trans t join pay_refund_header h on h.id=t.refund_header_id where t.trans_num=#{transNum} limit 1")
    PayRefundHeader queryRefundHeader(@Param("transNum") String transNum);


    /**
     * 根据业务流水单号,查询对应结佣数据
     * 注意：bizTransNum可能对应多条记录，只取最近的一笔
     *
     * @param bizTransNum 业务流水单号
     * @return 结佣流水
     */
    @Select("select * from pay_trans where biz_trans_num=#{bizTransNum} order by create_time desc limit 1")
    PayTrans queryByBizTransNum(@Param("bizTransNum") String bizTransNum);


    /**
     * 打款列表
     *
     * @param query 查询条件
     * @return 打款列表
     */
    public List<PayTrans> queryList(TransListQueryReq query);


    /**
     * 查询打款总数
     *
     * @return 打款总数
     */
    public Integer countList(TransListQueryReq query);

    /**
     * 通过业务请求号，更新打款状态
     * @param bizRequestIds 业务请求号
     * @param status 状态
     * @param operatorId 操作者
     */
    void updateStatusByRequestIds(@Param("requestIds")Collection<String> bizRequestIds,@Param("status")int status, @Param("operatorId")Long operatorId);

    /**
     * 打款三种号，任意的查询
     * @param transNum 打款单号
     * @param bizTransNum 业务打款单号
     * @param requestId 业务请求号
     * @return 打款
     */
    PayTrans queryOneByAnyId(@Param("transNum") String transNum, @Param("bizTransNum") String bizTransNum, @Param("requestId") String requestId);

    /**
     * 打款查询
     * @param bizTransNums 业务打款单号
     * @return 打款列表
     */
    List<PayTrans> queryByBizTransNums(@Param("bizTransNums") Collection<String> bizTransNums);

    /**
     * 根据业务打款单号查询主体配置id
     *
     * @param bizTransNum  业务打款单号
     * @return 主体配置id
     */
    Long queryTransMchConfigIdByBizTransNum(@Param("bizTransNum") String bizTransNum);
}
