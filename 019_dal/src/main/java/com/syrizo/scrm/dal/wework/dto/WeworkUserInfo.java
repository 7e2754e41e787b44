/*
 * Extends the member entity with the linked system user's name and derives a display name that
 * prefers the member's own name.
 */
package com.syrizo.scrm.dal.wework.dto;

import com.syrizo.scrm.dal.wework.entity.WeworkUser;

import lombok.Getter;
import lombok.Setter;

/**
 * 成员及其对应的系统用户（userId 见 WeworkUser）
 */
@Getter
@Setter
public class WeworkUserInfo extends WeworkUser {

    /** 系统用户名 */
    private String userName;

    /** 成员名称，没有时为系统用户名 */
    public String getNameFirst() {
        // Blankness is tested on the trimmed name, which is returned untrimmed: name "  " gives
        // userName, name "Amy" gives "Amy"; when both are missing the result is userName, possibly
        // null.
        return getName() != null && !getName().trim().isEmpty() ? getName() : userName;
    }
}
