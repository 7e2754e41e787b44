/*
 * One named, sorted group of a material together with its files.
 */
package com.syrizo.scrm.applet.dto.resp;

import java.util.List;

import lombok.Data;

@Data
public class MaterialDetailResp {
    private String groupName;
    private List<MaterialFileResp> materialFiles;
    private Integer sort;
}
