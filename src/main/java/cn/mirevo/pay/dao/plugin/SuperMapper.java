/*
 * Adds two logical-delete methods to BaseMapper; LogicDeleteById and LogicDeleteByIds supply their
 * SQL under these exact names.
 */
package cn.mirevo.pay.dao.plugin;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.io.Serializable;
import java.util.Collection;

import org.apache.ibatis.annotations.Param;

public interface SuperMapper<T> extends BaseMapper<T> {
    int logicDeleteById(Serializable id);

    int logicDeleteByIds(@Param("coll") Collection<? extends Serializable> idList);
}
