/*
 * Contract for system-level setup: installing and uninstalling for an app id, initialization that
 * returns an InitResp, and reading the app's corp settings.
 */
package cn.mirevo.pay.manager.payapp.service;

import cn.mirevo.pay.manager.payapp.dto.system.InitReq;
import cn.mirevo.pay.manager.payapp.dto.system.InitResp;
import cn.mirevo.pay.manager.payapp.dto.system.PayAppCorpDto;

public interface SystemService {

    void installApp(InitReq req, String appId);

    void uninstallApp(InitReq req, String appId);

    InitResp init(InitReq req);

    PayAppCorpDto queryPayApp();
}
