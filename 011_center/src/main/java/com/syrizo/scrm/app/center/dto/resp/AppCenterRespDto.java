/*
 * Builds an app-center response from an AppBindings record, copying its fields one to one and
 * turning the raw bound value into an EnumDto through BindEnum.
 */
package com.syrizo.scrm.app.center.dto.resp;

import com.syrizo.scrm.app.center.service.impl.BindEnum;
import com.syrizo.scrm.common.enums.EnumDto;
import com.syrizo.scrm.dal.app.entity.AppBindings;

import lombok.Data;

/**
 *  应用中心
 */
@Data
public class AppCenterRespDto {

    /**
     * 应用ID
     */
    private Long appId;

    /**
     * 应用名称
     */
    private String appName;

    /**
     * 应用描述
     */
    private String appDesc;

    /**
     * 应用图标
     */
    private String appIcon;

    /**
     * 第三方应用ID
     */
    private String appThirdId;

    /**
     * 是否绑定
     * @see BindEnum
     */
    private EnumDto bind;

    /**
     * 自定义配置json
     */
    private String configJson;

    /**
     * 启用状态
     */
    private Integer isOpen;

    /**
     * bindings must not be null; each getter result is copied as is, so null fields stay null.
     */
    public static AppCenterRespDto from(AppBindings bindings){
        AppCenterRespDto dto = new AppCenterRespDto();
        dto.setAppId(bindings.getAppId());
        dto.setAppName(bindings.getAppName());
        dto.setAppDesc(bindings.getAppDesc());
        dto.setAppIcon(bindings.getAppIcon());
        dto.setAppThirdId(bindings.getAppThirdId());
        dto.setConfigJson(bindings.getConfigJson());
        dto.setIsOpen(bindings.getIsOpen());
        // BindEnum.get maps the stored binded value to an enum constant, and EnumDto.from wraps it
        // for the bind field.
        BindEnum bindEnum = BindEnum.get(bindings.getBinded());
        dto.setBind(EnumDto.from(bindEnum));
        return dto;
    }
}
