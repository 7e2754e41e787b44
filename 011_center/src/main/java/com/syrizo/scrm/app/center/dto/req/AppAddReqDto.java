/*
 * Request for creating or editing an app, with a validate method that rejects missing required
 * fields.
 */
package com.syrizo.scrm.app.center.dto.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 新增或编辑应用：id 为空（或找不到）时新增
 */
@Data
public class AppAddReqDto {

    /** 应用编号（app.num） */
    private String id;

    private String name;

    /** 应用编码 */
    private String code;

    /** 应用分类编号 */
    private String typeId;

    private Integer mode;

    private String icon;

    private String desc;

    /** 关联的套餐 id */
    private Long pkgId;

    /**
     * Requires name, code and typeId to be non-blank and pkgId to be non-null; each failure throws
     * IllegalArgumentException with its message. id, mode, icon and desc are left unchecked, so a
     * create with no id still passes.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "应用名称不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(code), "应用编码不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(typeId), "应用分类不能为空");
        Preconditions.checkArgument(Objects.nonNull(pkgId), "关联套餐不能为空");
    }
}
