/*
 * Carries the settings for publishing a form and checks them with validate before they are used.
 * The settings cover the validity period, the group, the notification and tagging switches, the
 * submit limit and the redirect options. The tag id lists are read from JSON input but never
 * written to JSON output. The tag object lists are carried in both directions.
 */
package com.syrizo.scrm.dynamicform.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;

import java.util.Date;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 *  表单发布表
 * </p>
 *
 */
@Data
public class FormReleaseDto{

    /**
     * 表单主键id
     */
    private String id;

    /**
     * 表单有效期类型，0:永久有效,1:自定义<br/>
     */
    private Integer validType;

    /**
     * 表单有效期自定义时间
     */
    private Date deadline;

    /**
     * 表单分组id
     */
    private String groupId;

    /**
     * 表单行为通知，0:关闭,1:开启<br/>
     */
    private Integer sendRemind;

    /**
     * 表单动态通知，0:关闭,1:开启<br/>
     */
    private Integer writeFollow;

    /**
     * 表单填写者，添加客户打标签，0:关闭,1:开启<br/>
     */
    private Integer attachTag;

    /**
     * 表单填写者的所需要的标签id
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private List<String> accessTagIds;

    /**
     * 表单填写者的所需要的标签列表
     */
    private List<WeworkTagDto> accessTags;

    /**
     * 表单填写者提交表单后打的标签id
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private List<String> submitTagIds;

    /**
     * 表单填写者提交给他表单的打的标签列表
     */
    private List<WeworkTagDto> submitTags;

    /**
     * 表单填写提交限制，0:不限制,1:限制一次<br/>
     */
    private Integer submitLimit;

    /**
     * 表单跳转开关，0:关闭,1:开启<br/>
     */
    private Integer skip;

    /**
     * 表单跳转类型，0:自定义链接,1:指定小程序 <br/>
     */
    private Integer skipType;

    /**
     * 开启跳转后跳转url
     */
    private String skipUrl;

    /**
     * 表单跳转文案描述
     */
    private String skipDesc;


    /**
     * Throws IllegalArgumentException carrying the given message at the first check that fails.
     * Each 0/1 switch must be non-null and exactly 0 or 1. The deadline and redirect rules are
     * checked only when their switch is 1.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "表单id不能为空");
        Preconditions.checkArgument(validType!=null && (validType == 0 || validType == 1), "表单有效类型参数不对");
        // Unboxing validType here cannot throw, because the check above already rejected null; the
        // same ordering protects the skip unboxing below.
        if(validType == 1){
            // The deadline must be strictly later than DateUtil.getDate(); when validType is 0 the
            // deadline is not checked at all.
            Preconditions.checkArgument(deadline!=null && deadline.after(DateUtil.getDate()), "表单截止时间不能为空且小于当前时间");
        }
        Preconditions.checkArgument(StringUtils.isNotBlank(groupId), "表单分组不能为空");
        Preconditions.checkArgument(sendRemind!=null && (sendRemind == 0 || sendRemind == 1), "行为通知参数不对");
        Preconditions.checkArgument(writeFollow!=null && (writeFollow == 0 || writeFollow == 1), "动态通知参数不对");
        Preconditions.checkArgument(attachTag!=null && (attachTag == 0 || attachTag == 1), "打标签开关参数不对");
        Preconditions.checkArgument(submitLimit!=null && (submitLimit == 0 || submitLimit == 1), "表单提交限制参数不对");
        Preconditions.checkArgument(skip!=null && (skip == 0 || skip == 1), "跳转开关参数不对");
        // When skip is 0, skipType and skipUrl may be null or blank; skipDesc is not checked in
        // either case.
        if(skip == 1) {
            Preconditions.checkArgument(skipType!=null && (skipType == 0 || skipType == 1), "跳转类型参数不对");
            Preconditions.checkArgument(StringUtils.isNotBlank(skipUrl), "开启跳转后跳转url参数不能为空");
        }
    }
}
