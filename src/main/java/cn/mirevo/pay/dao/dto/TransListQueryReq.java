/*
 * Carries filter, time-range and paging criteria for a transfer list query, with Lombok-generated
 * private fields and accessors; validate imposes no checks.
 */
package cn.mirevo.pay.dao.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
public class TransListQueryReq {
    String appId;
    Collection<String> appIds;
    Integer sourceType;
    String bizTransQuery;
    String transQuery;
    List<Integer> statusList;
    String receiveQuery;
    Integer transChannelType;

    /**
     * No ordering between startTime and endTime is enforced here, and either may be null.
     */
    Date startTime;
    Date endTime;

    PageDto pageDto;
    List<String> selectedRequestId;
    List<String> bizTransNums;

    /**
     * The empty body means every combination of fields passes, including all null.
     */
    public void validate() {
    }
}
