/*
 * Name-check result: a hit flag, wording and an error message.
 */
package com.syrizo.scrm.applet.dto.resp;

import lombok.Data;

@Data
public class CheckNameResp {
    private String errorMsg;
    private Boolean hitCondition;
    private String wording;
}
