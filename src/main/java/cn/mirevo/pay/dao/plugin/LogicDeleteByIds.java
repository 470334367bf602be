/*
 * Injects the statement behind SuperMapper.logicDeleteByIds: one UPDATE that sets is_deleted to
 * null for every key in the given collection.
 */
package cn.mirevo.pay.dao.plugin;

import com.baomidou.mybatisplus.core.enums.SqlMethod;
import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.toolkit.sql.SqlScriptUtils;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;

public class LogicDeleteByIds extends AbstractMethod {
    @Override
    public MappedStatement injectMappedStatement(Class<?> mapperClass, Class<?> modelClass, TableInfo tableInfo) {
        String set = "set is_deleted = null";
        SqlMethod sqlMethod = SqlMethod.LOGIC_DELETE_BATCH_BY_IDS;
        // The foreach loops over the parameter named coll, which must match @Param("coll") in
        // SuperMapper. It writes each item, comma-separated, into the key IN list, and the
        // logic-delete condition follows.
        String sql = String.format(
                sqlMethod.getSql(), tableInfo.getTableName(), set, tableInfo.getKeyColumn(),
                SqlScriptUtils.convertForeach("#{item}", "coll", null, "item", ","),
                tableInfo.getLogicDeleteSql(true, true)
        );
        SqlSource sqlSource = languageDriver.createSqlSource(configuration, sql, Object.class);
        // Registered as logicDeleteByIds so it binds to the mapper method.
        return this.addUpdateMappedStatement(mapperClass, modelClass, "logicDeleteByIds", sqlSource);
    }
}
