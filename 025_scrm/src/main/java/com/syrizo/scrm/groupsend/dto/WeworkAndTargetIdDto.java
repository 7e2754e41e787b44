/*
 * Pairs a wework user number with a target id; the no-arg constructor leaves both null, and the
 * two-arg one sets both.
 */
package com.syrizo.scrm.groupsend.dto;

import lombok.Data;

@Data
public class WeworkAndTargetIdDto {
    String weworkUserNum;
    String targetId;

    public WeworkAndTargetIdDto() {

    }

    public WeworkAndTargetIdDto(String weworkUserNum, String targetId) {
        this.weworkUserNum = weworkUserNum;
        this.targetId = targetId;
    }
}
