/*
 * A simple string key/value pair with no-arg and all-args constructors.
 */
package cn.mirevo.pay.dao.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class KeyValueDto {

    private String key;

    private String value;
}
