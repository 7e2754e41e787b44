/*
 * One row of the material list. It holds the title, spread counts in staticsCounts, the area and
 * two category names, and a status code with its description. It also holds creation and update
 * times with the users' names, plus qrcodeConfig.
 */
package com.syrizo.scrm.material.dto.resp;

import com.syrizo.scrm.applet.dto.resp.AppletCountResp;

import java.util.Date;

import lombok.Data;

/**
 * 营销资料列表
 */
@Data
public class AppletMaterialListResp {
    private String id;
    private String title;
    /**
     * 推广统计
     */
    private AppletCountResp staticsCounts;
    private String areaName;
    private String firstCategoryName;
    private String secondCategoryName;
    private Integer status;
    private String statusDesc;
    private Date createTime;
    private Date updateTime;
    private String creatorName;
    private String updatorName;
    private Integer qrcodeConfig;
}
