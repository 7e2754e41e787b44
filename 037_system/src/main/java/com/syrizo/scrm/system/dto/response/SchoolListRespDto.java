package com.syrizo.scrm.system.dto.response;

import java.util.List;

import lombok.Data;

/**
 * 网校校区列表
 */
@Data
public class SchoolListRespDto {

    private Integer total;

    /**
     * The campuses, so the full path is data.data.
     */
    private List<SchoolInfo> data;

    /** 1: the business has more than one school */
    private Integer isMoreSchool;
}
