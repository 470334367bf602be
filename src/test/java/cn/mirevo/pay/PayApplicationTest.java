package cn.mirevo.pay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.pay.common.component.DistributedLock;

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

    @Test
    void startsOnMariaDbAndRedis() throws Exception {
        assertTrue(jdbcTemplate.queryForObject("select database()", String.class).startsWith("mirevo_pay"));

        String key = "PayApplicationTest" + System.nanoTime();
        assertTrue(distributedLock.tryLock(key, 1000));
        assertTrue(distributedLock.checkExistLock(key));
        distributedLock.unlock(key);
        assertFalse(distributedLock.checkExistLock(key));
    }
}
