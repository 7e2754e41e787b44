/*
 * Filter passed both to CallVoiceMaterialMapper.queryList and to its total count method,
 * queryListCount.
 */
package com.syrizo.scrm.dal.call.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 语音外呼素材的查询条件：商户下未删除的素材，按类型、名称筛选
 */
@Data
public class VoiceMaterialQueryParams {
    private Long bizId;

    /** 素材类型，为空时不限 */
    private Integer type;

    /** 名称包含的文字，为空时不限 */
    private String query;

    private PageDto pageDto;
}
