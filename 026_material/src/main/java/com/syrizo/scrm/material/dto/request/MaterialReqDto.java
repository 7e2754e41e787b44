/*
 * Request for a material upload. Only type and fileUrl are required, and fileName may be left
 * empty.
 */
package com.syrizo.scrm.material.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 素材请求参数
 *
 */
@Data
public class MaterialReqDto {

    // 素材类型(企微媒体类型: image, voice, video, file)
    private String type;

    // 素材链接
    private String fileUrl;

    // 文件名
    private String fileName;

    /**
     * Throws IllegalArgumentException when type or fileUrl is null, empty or only whitespace. The
     * type is checked first.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(type), "素材类型不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(fileUrl), "素材链接不能为空");
    }
}
