/*
 * Response object carrying one material configuration's flags, counters and timestamps, with
 * Lombok's @Data generating accessors, equals, hashCode and toString, plus nested lists of detail
 * and file entries.
 */
package com.syrizo.scrm.applet.dto.resp;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class MaterialConfigResp {

    private String id;

    /**
     * 片区Code
     */
    private String areaCode;

    /**
     * 一级分类ID
     */
    private String firstCategoryId;

    /**
     * 品类标识
     */
    private String secondCategoryId;

    /**
     * 标题
     */
    private String title;

    /**
     * 封面图片
     */
    private String picUrl;

    /**
     * 授权配置，1-开启，0-关闭
     */
    private Integer authConfig;

    /**
     * 浏览数
     */
    private Integer viewCount;

    /**
     * 二维码配置，1-开启，0-关闭
     */
    private Integer qrcodeConfig;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 群聊配置 1-开启，0-关闭
     */
    private Integer groupConfig;
    /**
     * 状态
     */
    private Integer status;

    /**
     * Neither list has an initializer, so each stays null, not empty, until its setter is called.
     */
    private List<MaterialDetailResp> groupDetailResps;

    private List<MaterialFileResp> materialFiles;

}
