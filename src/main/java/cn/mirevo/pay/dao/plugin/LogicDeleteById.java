/*
 * Injects the statement behind SuperMapper.logicDeleteById: an UPDATE by primary key whose SET
 * clause writes null into is_deleted and leaves the row in place.
 */
package cn.mirevo.pay.dao.plugin;

import com.baomidou.mybatisplus.core.enums.SqlMethod;
import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.metadata.TableInfo;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;

public class LogicDeleteById extends  AbstractMethod{
    @Override
    public MappedStatement injectMappedStatement(Class<?> mapperClass, Class<?> modelClass, TableInfo tableInfo) {
        String sql = SqlMethod.UPDATE_BY_ID.getSql();
        String set = "set is_deleted = null";
        // Fills the update-by-id template in order: table, SET clause, key column, key property,
        // then the entity's logic-delete condition.
        String buildSql = String.format(sql, tableInfo.getTableName(), set, tableInfo.getKeyColumn(), tableInfo.getKeyProperty(), tableInfo.getLogicDeleteSql(true, true));
        SqlSource sqlSource = languageDriver.createSqlSource(configuration, buildSql,mapperClass);
        // This id must match the SuperMapper method name.
        return this.addUpdateMappedStatement(mapperClass, modelClass, "logicDeleteById", sqlSource);
    }
}
