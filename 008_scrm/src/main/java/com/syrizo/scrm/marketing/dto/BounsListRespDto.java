/*
 * One row of the code-set list.
 */
package com.syrizo.scrm.marketing.dto;

import java.util.Date;

import lombok.Data;

/**
 * 码集列表的一行
 */
@Data
public class BounsListRespDto {
    /** 码集编号 */
    private String id;

    private String codeName;

    private Date createTime;

    private String creatorName;
}
