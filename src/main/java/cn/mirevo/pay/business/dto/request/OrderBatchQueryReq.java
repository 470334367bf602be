/*
 * Request body carrying the list of order numbers for a batch lookup.
 */
package cn.mirevo.pay.business.dto.request;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class OrderBatchQueryReq implements Serializable {
    private List<String> orderNums;
}
