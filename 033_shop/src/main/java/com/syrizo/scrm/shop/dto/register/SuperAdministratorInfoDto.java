/*
 * Admin contact and identity form data, all kept as plain strings.
 */
package com.syrizo.scrm.shop.dto.register;

import lombok.Data;

/**
 * 超级管理员信息（第一步）
 */
@Data
public class SuperAdministratorInfoDto {
    private String name;
    private String idCardNumber;
    private String phone;
    private String mail;
    private String wxName;
}
