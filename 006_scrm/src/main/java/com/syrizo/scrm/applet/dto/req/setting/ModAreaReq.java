/*
 * Area edit holding new area rows and the ids to delete; it has no validation.
 */
package com.syrizo.scrm.applet.dto.req.setting;

import com.syrizo.scrm.applet.dto.resp.AreaResp;

import java.util.List;

import lombok.Data;

@Data
public class ModAreaReq {
    private List<AreaResp> data;
    private List<String> delAreaIds;
}
