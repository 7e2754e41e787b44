/*
 * Maps a partner's bank type, name and account onto a response whose JSON keys use snake_case.
 */
package com.syrizo.scrm.wallet.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;

import lombok.Data;

@Data
public class WalletRespDto {

    @JsonProperty("bank_type")
    private String bankType;

    @JsonProperty("bank_name")
    private String bankName;

    @JsonProperty("bank_account")
    private String bankAccount;

    /**
     * The partner must be non-null, because its getters are called directly; payOffline checks
     * this before calling.
     */
    public static WalletRespDto from(PartnerInfo partnerInfo) {
        WalletRespDto respDto = new WalletRespDto();
        respDto.setBankAccount(partnerInfo.getBankAccount());
        respDto.setBankType(partnerInfo.getBankType());
        respDto.setBankName(partnerInfo.getBankName());
        return respDto;
    }
}
