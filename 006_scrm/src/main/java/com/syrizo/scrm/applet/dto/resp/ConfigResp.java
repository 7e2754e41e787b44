/*
 * Stored config returned as a raw data string with its integer type.
 */
package com.syrizo.scrm.applet.dto.resp;

import lombok.Data;

@Data
public class ConfigResp {
    private String data;
    private Integer type;
}
