/*
 * Lombok data object holding a bank account's details; validate throws IllegalArgumentException at
 * the first blank required field.
 */
package com.syrizo.scrm.shop.dto.fund;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class AccountInfoDto {

    private String bankAccountType;
    private String accountBank;
    private String bankAddressCode;
    private String bankBranchId;
    private String bankName;
    private String accountNumber;
    private String accountBank4Show;


    /**
     * Null, empty or whitespace-only values fail; bankBranchId, bankName and accountBank4Show are
     * never checked and may stay null.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNoneBlank(bankAccountType), "bankAccountType不能为空");
        Preconditions.checkArgument(StringUtils.isNoneBlank(accountBank), "accountBank不能为空");
        Preconditions.checkArgument(StringUtils.isNoneBlank(bankAddressCode), "bankAddressCode不能为空");
        Preconditions.checkArgument(StringUtils.isNoneBlank(accountNumber), "accountNumber不能为空");
    }
}
