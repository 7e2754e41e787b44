/*
 * A material file with an id, a name, a sort order and a URL.
 */
package com.syrizo.scrm.applet.dto.resp;

import lombok.Data;

@Data
public class MaterialFileResp {
    private String id;
    private String name;
    private Integer sort;
    private String url;
}
