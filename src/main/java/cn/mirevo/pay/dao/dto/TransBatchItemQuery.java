/*
 * Holds the filter for looking up items of one transfer batch, with optional app, corp, status and
 * paging criteria. Lombok generates private fields, accessors, equals and toString, and validate
 * requires only the batch number.
 */
package cn.mirevo.pay.dao.dto;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
public class TransBatchItemQuery {
    String appId;
    Collection<String> appIds;
    String corpId;
    String transBatchNum;
    List<Integer> transStatusList;
    PageDto pageDto;
    List<String> excludeCorpIds;

    public void validate() {
        // StringUtils.isNotBlank rejects null, empty and whitespace-only values, so "  " throws
        // IllegalArgumentException with this message.
        Preconditions.checkArgument(StringUtils.isNotBlank(transBatchNum), "批次号不能为空");
    }
}
