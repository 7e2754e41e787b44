/*
 * Carries a single material id for the view and delete calls, and validate() rejects a null, empty
 * or whitespace-only id.
 */
package com.syrizo.scrm.common.service.dto.req.voicematerial;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 语音外呼素材id（查看、删除素材）
 */
@Data
public class VoiceMaterialIdReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 素材编号 */
    private String id;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "素材id不能为空");
    }
}
