/*
 * Pairs a member number, held as a String, with the member's name.
 */
package com.syrizo.scrm.wework.weworkuser.dto.response;

import lombok.Data;

/**
 * 负责人管理的成员
 */
@Data
public class WeworkUserNumAndNameDto {

    private String weworkUserNum;

    private String weworkUserName;
}
