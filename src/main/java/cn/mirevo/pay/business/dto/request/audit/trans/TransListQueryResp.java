package cn.mirevo.pay.business.dto.request.audit.trans;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * @Description 查询交易信息列表分页响应
 */
@Data
public class TransListQueryResp implements Serializable {

    /**
     * 分页数据
     */
    private List<TransItemDto> list;
    /**
     * 分页参数
     */
    private PageDto pageDto;
}
