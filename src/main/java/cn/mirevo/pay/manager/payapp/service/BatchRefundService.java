/*
 * Service contract for refund batches: listing batches and their detail rows by query objects, and
 * writing a batch header and its relation rows. It extends MyBatis-Plus IService, so generic CRUD
 * on PayBizRefundBatch comes with it.
 */
package cn.mirevo.pay.manager.payapp.service;

import cn.mirevo.pay.dao.dto.RefundBatchItem;
import cn.mirevo.pay.dao.dto.RefundBatchQuery;
import cn.mirevo.pay.dao.dto.RefundDetailItem;
import cn.mirevo.pay.dao.dto.RefundDetailQuery;
import cn.mirevo.pay.dao.entity.PayBizRefundBatch;
import cn.mirevo.pay.dao.entity.PayBizRefundBatchRelation;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Collection;
import java.util.List;

public interface BatchRefundService extends IService<PayBizRefundBatch> {

  /**
   * 批量退款列表
   */
  List<RefundBatchItem> refundBatchList(RefundBatchQuery queryReq);

  /**
   * 批量退款详情
   */
  List<RefundDetailItem> refundBatchDetail(RefundDetailQuery queryReq);

  void insertBizRefundBatch(PayBizRefundBatch batch);

  /**
   * Takes any Collection, so a caller may pass a List or a Set of relation rows in one call.
   */
  void batchInsertRelation(Collection<PayBizRefundBatchRelation> relations);
}
