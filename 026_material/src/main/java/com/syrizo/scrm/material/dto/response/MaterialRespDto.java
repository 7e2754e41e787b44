/*
 * Response view of an uploaded material together with its media id and the time that id expires.
 */
package com.syrizo.scrm.material.dto.response;

import com.syrizo.scrm.dal.material.entity.WeworkUploadMaterial;

import java.util.Date;

import lombok.Data;

/**
 * 素材及其企微媒体id
 */
@Data
public class MaterialRespDto {
    private String type;
    private String fileUrl;
    private String fileName;
    private String mediaId;
    /** 企微媒体id的过期时间 */
    private Date expireTime;

    /**
     * Copies the five entity fields one by one, so the material must not be null. A field added to
     * the entity needs its own line here to appear in the response.
     */
    public static MaterialRespDto build(WeworkUploadMaterial material) {
        MaterialRespDto respDto = new MaterialRespDto();
        respDto.setType(material.getType());
        respDto.setFileUrl(material.getFileUrl());
        respDto.setFileName(material.getFileName());
        respDto.setMediaId(material.getMediaId());
        respDto.setExpireTime(material.getExpireTime());
        return respDto;
    }
}
