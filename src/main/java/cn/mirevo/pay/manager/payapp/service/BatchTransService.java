/*
 * Service contract for transfer batches: inherited MyBatis-Plus CRUD on PayBizTransBatch plus a
 * bulk insert of the batch's relation rows.
 */
package cn.mirevo.pay.manager.payapp.service;

import cn.mirevo.pay.dao.entity.PayBizTransBatch;
import cn.mirevo.pay.dao.entity.PayBizTransBatchRelation;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Collection;

public interface BatchTransService extends IService<PayBizTransBatch> {


  void batchInsertRelation(Collection<PayBizTransBatchRelation> relations);
}
