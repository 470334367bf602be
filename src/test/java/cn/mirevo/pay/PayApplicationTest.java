/*
 * Integration tests that boot the whole application against its configured database, lock
 * component and certificate deployer. They check the connected schema name and lock acquire and
 * release. They check that a lock taken twice by one thread needs two unlocks, and that the holder
 * can re-enter while another thread waits. They also check that concurrent certificate checks
 * after a cache eviction always leave the full file readable on disk.
 */
package cn.mirevo.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.pay.common.component.CertDeployService;
import cn.mirevo.pay.common.component.DistributedLock;
import cn.mirevo.pay.common.enums.CertBizType;
import cn.mirevo.pay.dao.entity.PayCert;
import cn.mirevo.pay.dao.mapper.PayCertMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(classes = PayApplication.class)
class PayApplicationTest {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private DistributedLock distributedLock;

    @Autowired
    private CertDeployService certDeployService;

    @Autowired
    private PayCertMapper payCertMapper;

    @Test
    void startsOnMariaDbAndRedis() throws Exception {
        // The connected schema must start with mirevo_pay, which shows that the configured test
        // database is the one in use.
        assertTrue(jdbcTemplate.queryForObject("select database()", String.class).startsWith("mirevo_pay"));

        // nanoTime makes each key new, so a lock left over from an earlier run cannot make tryLock
        // fail.
        String key = "PayApplicationTest" + System.nanoTime();
        assertTrue(distributedLock.tryLock(key, 1000));
        assertTrue(distributedLock.checkExistLock(key));
        distributedLock.unlock(key);
        assertFalse(distributedLock.checkExistLock(key));
    }

    @Test
    void concurrentCertificateChecksLeaveTheCertificateInPlace() throws Exception {
        // Stores a certificate row in the database. The test then reads its deployed file from
        // user.dir/cert/<bizId>/alipayRootCert.crt.
        PayCert cert = new PayCert();
        cert.setBizType(CertBizType.APP_ID.getValue());
        cert.setBizId("PayApplicationTest" + System.nanoTime());
        cert.setChannelCode("alipay");
        cert.setFileName("alipayRootCert.crt");
        cert.setCertBlob("root".getBytes(StandardCharsets.UTF_8));
        payCertMapper.insert(cert);
        File file = new File(SystemUtils.USER_DIR + "/cert/" + cert.getBizId() + "/alipayRootCert.crt");
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // Each of the five rounds evicts the cache and then races eight checks, so every round
        // forces a fresh deploy under contention.
        for (int round = 0; round < 5; round++) {
            // 证书更新后,多个请求同时检查
            certDeployService.removeCache(cert.getBizType(), cert.getBizId(), cert.getFileName());
            List<Future<byte[]>> reads = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                reads.add(pool.submit(() -> {
                    certDeployService.checkNewCert(cert.getBizType(), cert.getBizId(), cert.getFileName());
                    return FileUtils.readFileToByteArray(file);
                }));
            }
            for (Future<byte[]> read : reads) {
                // Every reader must see the whole content. A partly written or deleted file would
                // read as something other than root, or would throw from get().
                assertEquals("root", new String(read.get(), StandardCharsets.UTF_8));
            }
        }
        pool.shutdown();
    }

    @Test
    void aLockTakenTwiceInACallChainIsFreeAfterBothUnlocks() throws Exception {
        String key = "PayApplicationTest" + System.nanoTime();
        assertTrue(distributedLock.tryLock(key, 1000));
        // The same thread taking the same key a second time must succeed. The holds are counted,
        // so the first unlock still leaves the key locked.
        assertTrue(distributedLock.tryLock(key, 1000));
        distributedLock.unlock(key);
        assertTrue(distributedLock.checkExistLock(key));
        distributedLock.unlock(key);
        assertFalse(distributedLock.checkExistLock(key));
    }

    @Test
    void theHolderTakesItsLockAgainWhileAnotherThreadWaitsForIt() throws Exception {
        String key = "PayApplicationTest" + System.nanoTime();
        assertTrue(distributedLock.tryLock(key, 1000));
        ExecutorService other = Executors.newSingleThreadExecutor();
        Future<Boolean> waiter = other.submit(() -> {
            // The other thread asks for the key with 5000 while the main thread still holds it.
            boolean locked = distributedLock.tryLock(key, 5000);
            if (locked) {
                distributedLock.unlock(key);
            }
            return locked;
        });
        // The sleep gives the waiter time to start waiting before the holder re-enters.
        Thread.sleep(500);
        long start = System.currentTimeMillis();
        assertTrue(distributedLock.tryLock(key, 1000));
        // Re-entry must return within 1000 ms instead of queuing behind the waiter.
        assertTrue(System.currentTimeMillis() - start < 1000);
        distributedLock.unlock(key);
        // Two unlocks match the two acquisitions. Only after both can the waiter get the lock and
        // return true.
        distributedLock.unlock(key);
        assertTrue(waiter.get());
        other.shutdown();
    }
}
