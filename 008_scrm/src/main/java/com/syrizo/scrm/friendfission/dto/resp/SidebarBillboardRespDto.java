/*
 * Response DTO pairing a media id with a billboard URL, with Lombok-generated accessors.
 */
package com.syrizo.scrm.friendfission.dto.resp;

import lombok.Data;

@Data
public class SidebarBillboardRespDto {
    /**
     * 素材编号
     */
    private String mediaId;
    /**
     * 海报url
     */
    private String billboardUrl;
}
