/*
 * Stand-in for the maker's SCRM sign-in library (not served by any registry):
 * the signed-in back-office user.
 */
package com.kuaike.scrm.common.dto;

import lombok.Data;

@Data
public class CurrentUserInfo {

    private Long id;

    private String corpId;
}
