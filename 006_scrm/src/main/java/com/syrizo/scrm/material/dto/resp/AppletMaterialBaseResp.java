/*
 * Sidebar material summary: an id, a title and a picture URL.
 */
package com.syrizo.scrm.material.dto.resp;

import lombok.Data;

/**
 * 侧边栏资料
 */
@Data
public class AppletMaterialBaseResp {
    private String id;
    private String title;
    private String picUrl;
}
