/*
 * Collects the name, description, head image, license, extra proof images and categories for
 * modifying an applet. validate checks them in a fixed order and stops at the first failure;
 * Preconditions failures throw IllegalArgumentException. Each image URL goes to
 * HttpHeadUtils.checkImgAndSize with a format message and a size limit matching its message: 10
 * for the license and proofs, 2 for the head image.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.applet.dto.dto.CategoryDto;
import com.syrizo.scrm.utils.HttpHeadUtils;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Setter
@Getter
@ToString
@EqualsAndHashCode
public class AppletModReq {
    /**
     * 小程序名称
     */
    private String appletName;

    /**
     * 小程序企业营业执照,url
     */
    private String license;
    /**
     * 其他证明材料
     */
    private List<String> otherStuff;
    /**
     * 小程序描述
     */
    private String appletDesc;
    /**
     * 小程序头像,url链接
     */
    private String appletHeadImg;

    /**
     * 目录
     */
    private List<CategoryDto> categories;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(license), "license不能为空");
        if(StringUtils.isNotBlank(license)){
            HttpHeadUtils.checkImgAndSize(license, "license格式必须是png,jpg,jpeg,gif", 10, "license不超过10MB");
        }
        // otherStuff is optional: a null or empty list skips the loop, but any blank element that
        // is present fails.
        if (CollectionUtils.isNotEmpty(otherStuff)) {
            for (String s : otherStuff) {
                Preconditions.checkArgument(StringUtils.isNotBlank(s), "otherStuff元素不能为空");
                HttpHeadUtils.checkImgAndSize(s, "其他证明材料格式必须为png,jpg,jpeg,gif", 10, "其他证明材料大小不能超过10MB");
            }
        }
        // 校验小程序信息
        Preconditions.checkArgument(StringUtils.isNotBlank(this.appletName), "appletName不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(this.appletDesc), "appletDesc不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(this.appletHeadImg), "appletHeadImg不能为空");
        if(StringUtils.isNotBlank(appletHeadImg)){
            HttpHeadUtils.checkImgAndSize(appletHeadImg, "小程序头像格式必须是png,jpg,jpeg,gif,bmp", 2, "小程序头像不超过2MB");
        }

        // The non-empty check must come before the loop, since a null list would throw
        // NullPointerException in the for-each; each CategoryDto then runs its own validate.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(categories), "categories不能为空");
        for (CategoryDto category : categories) {
            category.validate();
        }
    }

}
