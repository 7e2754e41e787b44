/*
 * Area node with a parent id pAreaId, a label, a value and a String level.
 */
package com.syrizo.scrm.applet.dto.resp;

import lombok.Data;

@Data
public class AreaResp {
    private String areaId;
    private String label;
    private String level;
    private String pAreaId;
    private String value;
}
