/*
 * Serializable bean holding only an external order number; Lombok @Data generates accessors,
 * equals, hashCode and toString.
 */
package cn.mirevo.pay.business.dto.vo;

import java.io.Serializable;

import lombok.Data;

@Data
public class OrderDetailDto implements Serializable {
    private static final long serialVersionUID = -2415603790954520691L;

    private String outOrderNum;
}
