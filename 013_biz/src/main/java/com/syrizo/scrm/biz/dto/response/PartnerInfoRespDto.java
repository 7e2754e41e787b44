/*
 * View of a merchant's partner-platform account. The factory copies the stored PartnerInfo fields,
 * and exist and bind are left for the caller to set.
 */
package com.syrizo.scrm.biz.dto.response;

import com.syrizo.scrm.dal.sms.entity.PartnerInfo;

import lombok.Data;

/**
 * 商户在合作方平台的账号
 */
@Data
public class PartnerInfoRespDto {

    /** 手机号在合作方平台是否已有账号 */
    private Integer exist;

    /** 是否已绑定 */
    private Integer bind;

    private String mobile;

    private Long bizId;

    private String corpId;

    private String partnerId;

    private String partnerName;

    private String email;

    /** 私有域名 */
    private String url;

    /**
     * Copies seven fields: bizId, corpId, partnerId, partnerName, email, mobile and url. exist and
     * bind stay null, and a null partner throws NullPointerException at the first getter.
     */
    public static PartnerInfoRespDto getRespDto(PartnerInfo partner) {
        PartnerInfoRespDto dto = new PartnerInfoRespDto();
        dto.setBizId(partner.getBizId());
        dto.setCorpId(partner.getCorpId());
        dto.setPartnerId(partner.getPartnerId());
        dto.setPartnerName(partner.getPartnerName());
        dto.setEmail(partner.getEmail());
        dto.setMobile(partner.getMobile());
        dto.setUrl(partner.getUrl());
        return dto;
    }
}
