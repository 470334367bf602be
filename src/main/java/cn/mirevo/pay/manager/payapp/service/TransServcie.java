/*
 * Contract for transfers: listing items, computing a summary, and three manual actions, submit,
 * reject and mark, that all take a ManualTransReq.
 */
package cn.mirevo.pay.manager.payapp.service;

import cn.mirevo.pay.dao.dto.TransListQueryReq;
import cn.mirevo.pay.manager.payapp.dto.ManualTransReq;
import cn.mirevo.pay.manager.payapp.dto.TransCalDto;
import cn.mirevo.pay.manager.payapp.dto.TransItemDto;
import cn.mirevo.pay.manager.payapp.dto.TransListCalReq;

import java.util.List;

public interface TransServcie {
  List<TransItemDto> queryList(TransListQueryReq queryReq);

  TransCalDto queryCal(TransListCalReq queryReq);

  /**
   * Unlike PayRefundService's manual actions, these three take no operator id parameter.
   */
  void submitTrans(ManualTransReq req);

  void rejectTrans(ManualTransReq req);

  void markTrans(ManualTransReq req);
}
