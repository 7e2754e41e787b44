/*
 * Links a wework user to a send target by string ids and by digit ids, and offers two separate
 * checks.
 */
package com.syrizo.scrm.groupsend.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class WeworkUserSendTargetPair {
    private String weworkUserNum;
    private String weworkDigitId;
    private String targetId;
    private String targetDigitId;

    /**
     * Throws IllegalArgumentException when weworkUserNum or targetId is null, empty or blank; the
     * digit ids are not checked here.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserNum), "weworkUserNum is null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(targetId), "targetId is null or empty");
    }

    /**
     * Checks only the digit ids, so a caller that needs all four fields must call both methods.
     */
    public void validateDigitId() {
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkDigitId), "weworkDigitId is null or empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(targetDigitId), "targetDigitId is null or empty");
    }
}
