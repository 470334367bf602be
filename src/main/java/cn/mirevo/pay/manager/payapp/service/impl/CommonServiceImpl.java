/*
 * Common lookup service in which only getNameByIds answers; enumsMap and sendVerifyCode throw
 * UnsupportedOperationException.
 */
package cn.mirevo.pay.manager.payapp.service.impl;

import cn.mirevo.pay.manager.payapp.service.CommonService;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 公共查询
 */
@Service
public class CommonServiceImpl implements CommonService {

    private static final Logger log = LoggerFactory.getLogger(CommonServiceImpl.class);

    @Override
    public Map<String, Map<Integer, String>> enumsMap() {
        throw new UnsupportedOperationException("enumsMap");
    }

    /**
     * 操作人姓名: 姓名在SCRM的用户库里, 本服务没有, 所以查不到的id不返回(调用方姓名留空)
     */
    @Override
    public Map<Long, String> getNameByIds(String type, Collection<Long> ids) {
        // Nothing is ever added, so the result is always an empty mutable map and callers get no
        // name for any id.
        Map<Long, String> result = Maps.newHashMap();
        // The found count in this log is always zero, since the map stays empty.
        log.info("getNameByIds type={}, ids={}, found={}", type, ids, result.size());
        return result;
    }

    @Override
    public void sendVerifyCode(String vcode, Long corpId, String mobile, String format) {
        throw new UnsupportedOperationException("sendVerifyCode");
    }
}
