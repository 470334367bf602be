/*
 * Lombok data holder that pairs an app and its provider app, each by id and name, with a set of
 * payment channel type codes.
 */
package cn.mirevo.pay.manager.payapp.dto;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AppChannelTypeDto {
    private String appId;

    private String appName;

    private String providerAppId;

    private String providerAppName;

    private Set<Integer> channelTypes;

}
