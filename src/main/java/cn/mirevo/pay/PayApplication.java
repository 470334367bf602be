package cn.mirevo.pay;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Boot entry point. MapperScan registers each MyBatis mapper interface in dao.mapper as a bean.
 */
@SpringBootApplication
@MapperScan("cn.mirevo.pay.dao.mapper")
public class PayApplication {

    public static void main(String[] args) {
        SpringApplication.run(PayApplication.class, args);
    }
}
