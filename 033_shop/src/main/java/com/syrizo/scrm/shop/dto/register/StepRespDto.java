package com.syrizo.scrm.shop.dto.register;

import lombok.Data;

/**
 * Step runs 1 to 6 and status 1 to 4 as listed below; registerStatus reuses the same 1 to 4 codes.
 * All fields are Integer wrappers, so any may be null when unset.
 */
@Data
public class StepRespDto {

    /**进件主体类型.*/
    private Integer type;

    /**小程序是否已申请.*/
    private Integer isAuth;

    /**商家是否已开通.*/
    private Integer shopAvailable;

    /**进件在第几步,1微信支付进件申请，2天御人脸核验，3信息核实，4帐户验证，5补充完善，6提交平台.*/
    private Integer step;

    /**状态：1进行中 2 待核验 3核验失败 4核验通过.*/
    private Integer status;

    /**失败原因.*/
    private String failMsg;

    /**天御人脸核验url.*/
    private String verifyUrl;

    /**微信支付进件申请 状态 1 进行中 2 待核验 3核验失败 4核验通过.*/
    private Integer registerStatus;

    /**小程序名称状态.*/
    private Integer nameStatus;

    /**小程序头像状态.*/
    private Integer headImgStatus;

    /**小程序介绍状态.*/
    private Integer descStatus;

    /**小程序类目状态.*/
    private Integer catStatus;

    /**小程序域名状态.*/
    private Integer domainStatus;

    /**是否禁止搜索状态.*/
    private Integer searchStatus;

    /**提交小程序代码状态.*/
    private Integer commitCodeStatus;
}
