/*
 * Request body for creating a voice material, with a validate() that checks name, type and content
 * in that order and throws IllegalArgumentException carrying the first failing message.
 */
package com.syrizo.scrm.common.service.dto.req.voicematerial;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.voicecall.VoiceMaterialTypeEnum;

import java.io.Serializable;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 新增语音外呼素材
 */
@Data
public class AddVoiceMaterialReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 素材名称 */
    private String name;

    /** 素材类型，见 VoiceMaterialTypeEnum */
    private Integer type;

    /** 文字内容或语音地址 */
    private String content;

    /** 语音文件名 */
    private String fileName;

    /**
     * fileName is not checked, so it may be null or blank after validation passes.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "素材名称不能为空");
        // A null or unknown type is rejected here only when VoiceMaterialTypeEnum.get returns null
        // for it.
        Preconditions.checkArgument(VoiceMaterialTypeEnum.get(type) != null, "素材类型不存在");
        Preconditions.checkArgument(StringUtils.isNotBlank(content), "素材内容不能为空");
    }
}
