/*
 * Carries a wework account's id, nickname, alias and icon, with Lombok accessors.
 */
package com.syrizo.scrm.groupsend.dto;

import lombok.Data;

@Data
public class WeworkAccountDetailDto {
    String weworkId;
    String weworkNickName;
    String weworkAlias;
    String weworkIcon;
}
