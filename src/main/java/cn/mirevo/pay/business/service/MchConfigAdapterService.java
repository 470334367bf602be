/*
 * Declares one operation that receives a BaseCommand and returns nothing.
 */
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.core.BaseCommand;

public interface MchConfigAdapterService {

    void mchConfigAdapter(BaseCommand baseCommand);
}
