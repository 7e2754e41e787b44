/*
 * Data holder with an app id and an app name.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

/**
 * 客户关联的公众号或小程序
 */
@Data
public class WeworkAppRespDto {
    private String appId;
    private String appName;
}
