package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.dto.PayConfigGroupItem;
import cn.mirevo.pay.dao.dto.PayConfigGroupQuery;
import cn.mirevo.pay.dao.entity.PayConfigGroupDetail;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for pay config group detail rows. queryList and countList must receive the same query
 * object, or the paging total will not match the page. queryListByGroupKeys returns an empty list
 * for empty keys.
 */
public interface PayConfigGroupDetailMapper extends SuperMapper<PayConfigGroupDetail> {

    /**
     * 查询支付配置组下的企业支付渠道id
     *
     * @param corpId 企业id
     * @param groupKey 组编号
     * @return 企业支付渠道id列表
     */
    List<Long> queryPayCorpAppChannelIdsByGroupKey(@Param("corpId") String corpId, @Param("groupKey") String groupKey);


    /**
     * 批量新增支付配置组明细
     *
     * @param list 支付配置组明细
     * @return 新增条数
     */
    int batchInsert(@Param("list") List<PayConfigGroupDetail> list);


    /**
     * 查询支付配置组明细（带企业支付渠道和组名称）
     *
     * @param query 查询条件
     * @return 支付配置组明细列表
     */
    List<PayConfigGroupItem> queryList(PayConfigGroupQuery query);


    /**
     * 同条件查询的总个数（用于分页）
     *
     * @param query 查询条件
     * @return 总个数
     */
    Integer countList(PayConfigGroupQuery query);


    /**
     * 根据组编号批量查询支付配置组明细（带企业支付渠道和组名称）
     *
     * @param groupKeys 组编号
     * @return 支付配置组明细列表，groupKeys为空时返回空列表
     */
    List<PayConfigGroupItem> queryListByGroupKeys(@Param("groupKeys") Collection<String> groupKeys);
}
