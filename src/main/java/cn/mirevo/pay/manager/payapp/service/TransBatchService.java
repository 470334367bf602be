/*
 * Read-only contract for transfer batches: a list of batches and a list of one batch's transfer
 * items, each driven by its own query object.
 */
package cn.mirevo.pay.manager.payapp.service;

import cn.mirevo.pay.dao.dto.TransBatchItemQuery;
import cn.mirevo.pay.dao.dto.TransBatchListQuery;
import cn.mirevo.pay.manager.payapp.dto.TransBatchItemDto;
import cn.mirevo.pay.manager.payapp.dto.TransItemDto;

import java.util.List;

public interface TransBatchService  {

  List<TransBatchItemDto> queryTransBatchList(TransBatchListQuery query);
  /**
   * Returns TransItemDto, the same item type TransServcie.queryList returns.
   */
  List<TransItemDto> queryTransBatchItems(TransBatchItemQuery query);
}
