/*
 * Maps a row of app_bindings, which ties a merchant (bizId, corpId) to an app by both appId and
 * appCode. Each row keeps copies of the app's name, description and icon next to the binding's own
 * configuration. @Builder needs the all-args constructor, and the no-args constructor is kept
 * beside it for result mapping.
 */
package com.syrizo.scrm.dal.app.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 商户已绑定的应用及其配置
 */
@Table(name = "app_bindings")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppBindings {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String num;

    private Long appId;

    private String appCode;

    private String appName;

    private String appDesc;

    private String appIcon;

    private String appThirdId;

    private Integer configType;

    private String configJson;

    private Integer isOpen;

    private Integer binded;

    private String bindingUserName;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
