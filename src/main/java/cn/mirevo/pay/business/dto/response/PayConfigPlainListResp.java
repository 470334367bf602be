/*
 * Wraps a flat list of PayConfigChannelItem rows, without group keys, together with PageDto paging
 * details.
 */
package cn.mirevo.pay.business.dto.response;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class PayConfigPlainListResp implements Serializable {
    private List<PayConfigChannelItem> list;
    private PageDto pageDto;
}
