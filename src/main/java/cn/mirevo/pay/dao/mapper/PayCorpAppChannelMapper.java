package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.dto.PayCorpAppChannelCondition;
import cn.mirevo.pay.dao.dto.PayCorpAppGroupDto;
import cn.mirevo.pay.dao.entity.PayCorpAppChannel;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for corp pay channels. queryByCondition and countByCondition page over groups of (corp
 * id, mch id, channel app id, use service provider), not over rows. queryByGroup then loads the
 * rows for one page of groups. insertOrUpdate treats (corp id, app id, channel type, mch id,
 * channel app id) as the key, so a repeated key updates the row instead of adding one.
 */
public interface PayCorpAppChannelMapper extends SuperMapper<PayCorpAppChannel> {

    /**
     * 根据编号查询业务线id
     *
     * @param num 企业支付渠道编号
     * @return 业务线id
     */
    String queryAppIdByNum(@Param("num") String num);


    /**
     * 按条件分组查询企业支付渠道
     * 按 (企业id, 商户号, 渠道应用id, 是否使用服务商) 分组
     *
     * @param condition 查询条件
     * @return 分组列表
     */
    List<PayCorpAppGroupDto> queryByCondition(PayCorpAppChannelCondition condition);


    /**
     * 同条件分组查询的总组数（用于分页）
     *
     * @param condition 查询条件
     * @return 总组数
     */
    Integer countByCondition(PayCorpAppChannelCondition condition);


    /**
     * 查询分组下的企业支付渠道
     *
     * @param groups 分组，取每个元素的corpId、mchId、mchAppId、useServiceProvider
     * @return 企业支付渠道列表，groups为空时返回空列表
     */
    List<PayCorpAppChannel> queryByGroup(@Param("groups") List<PayCorpAppGroupDto> groups);


    /**
     * 按条件查询企业支付渠道
     *
     * @param condition 查询条件
     * @return 企业支付渠道列表
     */
    List<PayCorpAppChannel> query(PayCorpAppChannelCondition condition);


    /**
     * 同条件查询的总个数（用于分页）
     *
     * @param condition 查询条件
     * @return 总个数
     */
    Integer count(PayCorpAppChannelCondition condition);


    /**
     * 新增企业支付渠道，(企业id, 业务线id, 渠道类型, 商户号, 渠道应用id) 已存在时更新
     *
     * @param item 企业支付渠道
     * @return 影响行数
     */
    int insertOrUpdate(PayCorpAppChannel item);


    /**
     * 根据企业id和编号查询企业支付渠道
     *
     * @param corpId 企业id
     * @param num 企业支付渠道编号
     * @return 企业支付渠道
     */
    PayCorpAppChannel queryByNum(@Param("corpId") String corpId, @Param("num") String num);


    /**
     * 根据企业id和编号批量查询企业支付渠道id
     *
     * @param corpId 企业id
     * @param nums 企业支付渠道编号
     * @return 企业支付渠道id列表，nums为空时返回空列表
     */
    List<Long> queryByNums(@Param("corpId") String corpId, @Param("nums") Collection<String> nums);
}
