/*
 * Carries a fast-registration record back to the caller: it inherits every field of
 * FastRegisterReq and adds the applet's name, license, extra material, description, head image and
 * categories, plus an overall status and reason and one status/reason pair per step. Lombok's
 * @Data generates the accessors, but its equals and hashCode cover only the fields declared here,
 * not the inherited ones.
 */
package com.syrizo.scrm.applet.dto.resp;

import com.syrizo.scrm.applet.dto.dto.CategoryDto;
import com.syrizo.scrm.applet.dto.req.FastRegisterReq;

import lombok.Data;

import java.util.List;

/**
 * @Description: 快速注册信息
 */
@Data
public class FastRegisterInfoResp extends FastRegisterReq {

    private String appletName;

    private String license;

    private List<String> otherStuff;

    private String appletDesc;

    private String appletHeadImg;

    /**
     * Lombok's setter stores the given list itself without copying it, so the caller and this
     * object share it.
     */
    private List<CategoryDto> categories;

    /**
     * 整体注册状态
     */
    private Integer registerStatus;

    /**
     * 注册失败原因
     */
    private String registerReason;

    /**
     * 名称状态
     */
    private Integer nameStatus;

    /**
     * 名称原因
     */
    private String nameReason;

    /**
     * 头像状态
     */
    private Integer headImgStatus;

    /**
     * 头像原因
     */
    private String headImgReason;

    /**
     * 描述状态
     */
    private Integer descStatus;

    /**
     * 描述原因
     */
    private String descReason;

    /**
     * 类目状态
     */
    private Integer catStatus;

    /**
     * 类目原因
     */
    private String catReason;

    /**
     * 域名状态
     */
    private Integer domainStatus;

    /**
     * 域名原因
     */
    private String domainReason;

    /**
     * 搜索状态
     */
    private Integer searchStatus;

    /**
     * 搜索原因
     */
    private String searchReason;

    /**
     * 提交代码状态
     */
    private Integer commitCodeStatus;

    /**
     * 提交代码原因
     */
    private String commitCodeReason;
}
