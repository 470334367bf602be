/*
 * Runs once when Spring Boot starts: it syncs certificates through the deploy service, then
 * initializes the transfer channel bean named alipayTransToBankChannel.
 */
package cn.mirevo.pay.web.boot;

import cn.mirevo.pay.channel.PayTransChannel;
import cn.mirevo.pay.common.component.CertDeployService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class StartUpRunner implements CommandLineRunner {
    private static final Logger log = LoggerFactory.getLogger(StartUpRunner.class);
    @Autowired
    private CertDeployService certDeployService;

    @Qualifier("alipayTransToBankChannel")
    @Autowired
    private PayTransChannel payTransChannel;

    @Override
    public void run(String... args) throws Exception {
        log.info("check cert start");
        // If the sync throws, run exits with that exception before init is reached, so the channel
        // is initialized only after a sync that completes.
        certDeployService.syncCert();
        log.info("check cert end");
        payTransChannel.init();
    }

}
