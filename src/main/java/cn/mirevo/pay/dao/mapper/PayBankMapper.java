package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.entity.PayBank;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.util.List;

/**
 * <p>
 * 银行表 Mapper 接口
 * </p>
 *
 */
public interface PayBankMapper extends SuperMapper<PayBank> {

    /**
     * 查询支付宝转账到银行卡支持的银行
     *
     * @return 银行列表
     */
    List<PayBank> selectAlipayBanks();
}
