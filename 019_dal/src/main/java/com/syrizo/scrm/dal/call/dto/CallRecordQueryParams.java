package com.syrizo.scrm.dal.call.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.List;

import lombok.Data;

/**
 * 通话记录查询条件：商户下客户手机号的通话
 */
@Data
public class CallRecordQueryParams {
    private Long bizId;
    private List<String> phones;
    private PageDto pageDto;
}
