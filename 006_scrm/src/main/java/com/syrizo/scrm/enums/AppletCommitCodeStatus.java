/*
 * Code-upload status codes, each with a description: 0 not uploaded, 1 upload succeeded, 2 upload
 * failed. No lookup by code is defined.
 */
package com.syrizo.scrm.enums;

/**
 * 小程序上传代码状态
 */
public enum AppletCommitCodeStatus {
    NONE(0, "未上传"),
    COMMIT_SUCCESS(1, "上传成功"),
    COMMIT_FAIL(2, "上传失败");

    private Integer status;
    private String desc;

    AppletCommitCodeStatus(Integer status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public Integer getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }
}
