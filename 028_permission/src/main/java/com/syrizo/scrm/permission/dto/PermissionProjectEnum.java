/*
 * Maps each integration project to a stored key and a description; getProjectName and getDesc
 * return the values fixed by the constructor.
 */
package com.syrizo.scrm.permission.dto;

/**
 * 微信对接的开发平台
 */
public enum PermissionProjectEnum {
    WX_PLATFORM( "wx_platform","微信公众号开放平台");

    // 对接项目名称
    private String projectName;
    private String desc;

    PermissionProjectEnum( String projectName,String desc) {
        this.projectName = projectName;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public String getProjectName() {
        return projectName;
    }
}
