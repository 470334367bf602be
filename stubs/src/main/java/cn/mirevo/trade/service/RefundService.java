/*
 * Stand-in for the maker's trade service (a remote service; not served by any registry).
 * It answers from the refund records it holds. Registered as a bean through META-INF/spring.factories.
 */
package cn.mirevo.trade.service;

import cn.mirevo.trade.dto.RefundListRespDto;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class RefundService {

    private final Map<String, RefundListRespDto> refunds = new ConcurrentHashMap<>();

    public void save(RefundListRespDto refund) {
        refunds.put(refund.getBizRefundNo(), refund);
    }

    public List<RefundListRespDto> refundList(Set<String> bizRefundNos) {
        return bizRefundNos.stream().map(refunds::get).filter(r -> r != null).collect(Collectors.toList());
    }
}
