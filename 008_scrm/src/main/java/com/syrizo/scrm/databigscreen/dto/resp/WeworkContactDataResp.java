/*
 * Holds two friend counts with no default values, so either stays null until it is set.
 */
package com.syrizo.scrm.databigscreen.dto.resp;

import lombok.Data;

@Data
public class WeworkContactDataResp {

    /**
     * 企微好友数
     */
    private Long weworkContactCount;

    /**
     * 企微备注手机号好友数
     */
    private Long remarkMobileCount;
}
