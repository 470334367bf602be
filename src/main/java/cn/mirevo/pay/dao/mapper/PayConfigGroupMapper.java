package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.dto.PayConfigGroupCondition;
import cn.mirevo.pay.dao.entity.PayConfigGroup;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for pay config groups. queryByGroupKeys also returns deleted groups, but
 * queryByCorpAndGroupName only sees undeleted ones, so a name check and a key lookup can disagree.
 * updateToNotDefault clears the default flag on every other group of the corp and keeps the given
 * id unchanged.
 */
public interface PayConfigGroupMapper extends SuperMapper<PayConfigGroup> {

    /**
     * 根据企业id和组名称查询未删除的支付配置组
     *
     * @param corpId 企业id
     * @param groupName 组名称
     * @return 支付配置组
     */
    PayConfigGroup queryByCorpAndGroupName(@Param("corpId") String corpId, @Param("groupName") String groupName);


    /**
     * 根据组编号更新组名称和是否默认
     *
     * @param groupName 组名称
     * @param isDefault 是否默认
     * @param num 组编号
     * @return 影响行数
     */
    int updateGroupInfoByNum(@Param("groupName") String groupName, @Param("isDefault") Integer isDefault,
                             @Param("num") String num);


    /**
     * 新增支付配置组，回填id
     *
     * @param payConfigGroup 支付配置组
     * @return 新增条数
     */
    int insertManual(PayConfigGroup payConfigGroup);


    /**
     * 把企业的其他支付配置组设置为非默认
     *
     * @param corpId 企业id
     * @param id 保持不变的支付配置组id
     * @return 影响行数
     */
    int updateToNotDefault(@Param("corpId") String corpId, @Param("id") Long id);


    /**
     * 按条件查询支付配置组
     *
     * @param condition 查询条件
     * @return 支付配置组列表
     */
    List<PayConfigGroup> query(PayConfigGroupCondition condition);


    /**
     * 同条件查询的总个数（用于分页）
     *
     * @param condition 查询条件
     * @return 总个数
     */
    Integer count(PayConfigGroupCondition condition);


    /**
     * 查询企业的默认支付配置组
     *
     * @param corpId 企业id
     * @return 默认支付配置组
     */
    PayConfigGroup queryDefaultGroup(@Param("corpId") String corpId);


    /**
     * 根据组编号批量查询支付配置组（包含已删除的）
     *
     * @param groupKeys 组编号
     * @return 支付配置组列表，groupKeys为空时返回空列表
     */
    List<PayConfigGroup> queryByGroupKeys(@Param("groupKeys") Collection<String> groupKeys);
}
