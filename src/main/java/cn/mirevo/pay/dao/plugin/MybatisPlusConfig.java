/*
 * Spring configuration that registers two MyBatis-Plus beans. One is an interceptor chain with
 * MariaDB pagination, so a Page passed to selectPage becomes a limited query plus a count. The
 * other is a SQL injector that gives each mapper the default generated statements plus logical
 * delete by one id and by several ids.
 */
package cn.mirevo.pay.dao.plugin;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.injector.DefaultSqlInjector;
import com.baomidou.mybatisplus.core.injector.ISqlInjector;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 分页插件,以及SuperMapper的逻辑删除方法
 */
@Configuration
public class MybatisPlusConfig {

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The dialect chosen here decides how the page limit is written into the SQL, so it must
        // match the database in use.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MARIADB));
        return interceptor;
    }

    @Bean
    public ISqlInjector sqlInjector() {
        return new DefaultSqlInjector() {
            @Override
            public List<AbstractMethod> getMethodList(Class<?> mapperClass) {
                // The default method list is kept and extended, so built-in statements such as
                // selectById stay available next to the two added ones.
                List<AbstractMethod> methodList = super.getMethodList(mapperClass);
                methodList.add(new LogicDeleteById());
                methodList.add(new LogicDeleteByIds());
                return methodList;
            }
        };
    }
}
