/*
 * Member id paired with the display fields a name lookup returns.
 */
package com.syrizo.scrm.wework.weworkuser.dto.response;

import lombok.Data;

/**
 * 成员编号及名称
 */
@Data
public class WeworkUserNameRespDto {

    /** 成员编号 */
    private String weworkUserId;

    private String userName;

    private String avatar;

    private String alias;
}
