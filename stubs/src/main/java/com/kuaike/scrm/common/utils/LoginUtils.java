/*
 * Stand-in for the maker's SCRM sign-in library (not served by any registry): a plain sign-in
 * stand-in. The current user belongs to the calling thread and is set by the caller.
 */
package com.kuaike.scrm.common.utils;

import com.kuaike.scrm.common.dto.CurrentUserInfo;

public class LoginUtils {

    private static final ThreadLocal<CurrentUserInfo> CURRENT_USER = new ThreadLocal<>();

    public static void setCurrentUser(CurrentUserInfo user) {
        CURRENT_USER.set(user);
    }

    public static CurrentUserInfo getCurrentUser() {
        return CURRENT_USER.get();
    }

    public static String getCurrentUserCorpId() {
        CurrentUserInfo user = CURRENT_USER.get();
        return user == null ? null : user.getCorpId();
    }
}
