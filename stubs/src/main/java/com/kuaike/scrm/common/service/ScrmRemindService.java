/*
 * Stand-in for the maker's SCRM remind service (WeCom messages; not served by any registry).
 * It records each message it is asked to send. Registered as a bean through META-INF/spring.factories.
 */
package com.kuaike.scrm.common.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScrmRemindService {

    private final List<String[]> sentMessages = new CopyOnWriteArrayList<>();

    public boolean sendMsg(String corpId, String weworkUserId, String msg) {
        sentMessages.add(new String[] {corpId, weworkUserId, msg});
        return true;
    }

    /**
     * 已发送的消息: corpId, weworkUserId, msg
     */
    public List<String[]> getSentMessages() {
        return sentMessages;
    }
}
