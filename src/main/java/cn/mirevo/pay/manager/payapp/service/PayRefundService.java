/*
 * Contract for refunds, built on MyBatis-Plus CRUD over PayRefundHeader. It offers two queries
 * that share PayRefundQuery and an amount calculation. Its three manual actions, refund, reject
 * and mark, all take the same ManualRefundReq and operator id.
 */
package cn.mirevo.pay.manager.payapp.service;

import cn.mirevo.pay.dao.dto.PayRefundQuery;
import cn.mirevo.pay.dao.dto.RefundListItem;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.manager.payapp.dto.ManualRefundReq;
import cn.mirevo.pay.manager.payapp.dto.PayRefundCalReq;
import cn.mirevo.pay.manager.payapp.dto.RefundCalDto;
import cn.mirevo.pay.manager.payapp.dto.RefundItemDto;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

public interface PayRefundService extends IService<PayRefundHeader> {


  /**
   * Returns RefundListItem rows, while refundQuery takes the same query type but returns
   * RefundItemDto rows.
   */
  List<RefundListItem> refundList(PayRefundQuery query);

  List<RefundItemDto> refundQuery(PayRefundQuery query);

  RefundCalDto calRefund(PayRefundCalReq calReq);

  /**
   * This method, rejectRefund and markRefund share one signature, so the request type carries the
   * data for all three actions.
   */
  void manualRefund(ManualRefundReq req, Long optUserId);

  void rejectRefund(ManualRefundReq req, Long optUserId);

  void markRefund(ManualRefundReq req, Long optUserId);
}
