/*
 * Success flag with a list of error messages, serializable for transport.
 */
package cn.mirevo.pay.common.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class BaseResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private List<String> errorMsgList;
}
