package com.syrizo.scrm.material.dto.response;

import com.syrizo.scrm.dal.material.entity.WeworkUploadMaterial;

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

    public static MaterialRespDto build(WeworkUploadMaterial material) {
        MaterialRespDto respDto = new MaterialRespDto();
        respDto.setType(material.getType());
        respDto.setFileUrl(material.getFileUrl());
        respDto.setFileName(material.getFileName());
        respDto.setMediaId(material.getMediaId());
        return respDto;
    }
}
