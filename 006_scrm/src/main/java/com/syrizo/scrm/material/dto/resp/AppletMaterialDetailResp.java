package com.syrizo.scrm.material.dto.resp;

import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.material.dto.TagDto;
import com.syrizo.scrm.material.dto.req.MaterialGroupDto;
import lombok.Data;

import java.util.List;

/**
 * 引流宝页面详情
 *
 */
@Data
public class AppletMaterialDetailResp {

    /**
     * 引流宝id
     */
    private String id;

    /**
     * 地区编码
     */
    private String areaCode;

    /**
     * 地区名称
     */
    private String areaName;

    /**
     * 一级分类id
     */
    private String firstCategoryId;

    /**
     * 一级分类名称
     */
    private String firstCategoryName;

    /**
     * 二级分类Id
     */
    private String secondCategoryId;

    /**
     *  二级分类名称
     */
    private String secondCategoryName;

    /**
     * 引流宝标题
     */
    private String title;

    /**
     * 引流宝图片链接
     */
    private String picUrl;

    /**
     * 初始人天数
     */
    private Long initNumber;

    /**
     *  标签组
     */
    private List<TagDto> tagDtos;

    /**
     * 授权升级配置
     */
    private Integer authConfig;

    /**
     * 二维码升级配置
     */
    private Integer qrcodeConfig;

    /**
     * 当前宝贝配置的员工
     */
    private List<WeworkUserDto> weworkUserDtos;

    /**
     * 拉群配置
     */
    private Integer groupConfig;

    /**
     * 拉群码配置
     */
    private List<MaterialGroupDto> groupDtos;



}
