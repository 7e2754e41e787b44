/*
 * Filter and paging for listing voice materials; only the type filter is validated, while query
 * and pageDto are passed on unchecked.
 */
package com.syrizo.scrm.common.service.dto.req.voicematerial;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.enums.voicecall.VoiceMaterialTypeEnum;

import java.io.Serializable;

import lombok.Data;

/**
 * 语音外呼素材列表查询
 */
@Data
public class VoiceMaterialListReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 素材类型，为空时不限 */
    private Integer type;

    /** 名称包含的文字 */
    private String query;

    private PageDto pageDto;

    public void validate() {
        // A null type means no type filter and passes; a non-null type must resolve through
        // VoiceMaterialTypeEnum.get, so an unknown code throws IllegalArgumentException.
        Preconditions.checkArgument(type == null || VoiceMaterialTypeEnum.get(type) != null, "素材类型不存在");
    }
}
