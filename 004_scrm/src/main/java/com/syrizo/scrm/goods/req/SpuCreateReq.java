/*
 * Carries the input for creating a product: platform fields such as title, images, attributes,
 * SKUs and coupon info, plus merchant extension fields for campus, service periods, exam type and
 * course format. Callers fill it through the generated setters and then call validate. validate
 * checks the fields in a fixed order and stops at the first broken rule, throwing
 * IllegalArgumentException with that rule's message. The nested attribute, coupon and SKU objects
 * check themselves through their own validate methods.
 */
package com.syrizo.scrm.goods.req;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.service.dto.ClassPackItemDto;
import com.syrizo.scrm.shop.dto.AttrItem;
import com.syrizo.scrm.shop.dto.spu.dto.CouponCodeInfo;
import com.syrizo.scrm.shop.dto.spu.dto.SkuItemDto;
import com.syrizo.scrm.shop.dto.spu.dto.DescInfoDto;
import com.syrizo.scrm.utils.HttpHeadUtils;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class SpuCreateReq {

    /**
     * 是否需要收货地址，取值 0 或 1
     */
    private Integer needAddress;
    /**
     * 初始销量，取值范围[0,10000000]
     */
    private Long initSaleCount = 0L;
    /**
     * 商家自定义的商品ID
     */
    private String outProductId;
    /**
     * 商品标题，最多30个字符
     */
    private String title;
    /**
     * 副标题，最多18个字符
     */
    private String subTitle;
    /**
     * 商品头图
     */
    private List<String> headImg;
    /**
     * 商品详情，图片最多20张
     */
    private DescInfoDto descInfo;
    /**
     * 商品属性
     */
    private List<AttrItem> attrs;
    /**
     * 统一配送运费模板id
     */
    private String model;
    /**
     * 货源对象id
     */
    private Integer source;
    /**
     * sku数组
     */
    private List<SkuItemDto> skus;
    /**
     * 卡券信息
     */
    private CouponCodeInfo couponcodeInfo;
    /**
     * 商品类型，默认1
     */
    private Integer productType = 1;

    //==== 商家扩展商品属性字段 ====

    /**
     * html_details 商品详情的富文本
     */
    private String htmlDetails;

    /**
     * net_school_id 校区id
     */
    private Long netSchoolId;

    /**
     * net_school_name 校区名称
     */
    private String netSchoolName;

    /**
     * section_num 课时总数
     */
    private Integer sectionNum;
    /**
     * dispatch_type 学习时间的配送类型
     */
    private Integer dispatchType;
    /**
     * dispatch_start_time 配送开始时间
     */
    private Date dispatchStartTime;

    /**
     * dispatch_end_time 配送结束时间
     */
    private Date dispatchEndTime;

    /**
     * class_pack_item 约定学习时间下课程包列表
     */
    private List<ClassPackItemDto> classPackItem;

    /**
     * 服务期类型
     */
    private Integer validType;

    /**
     * valid_time 服务期到期时间
     */
    private Date validTime;

    /**
     * real_service_period 实际服务周期
     */
    private Integer realServicePeriod;

    /**
     * free_service_period 赠送服务期
     */
    private Integer freeServicePeriod;

    /**
     * course_exam_type 考试类型
     */
    private Long examType;
    /**
     * specific_exam 专项考试类型
     */
    private Long specificExam;
    /**
     * course_format 课程形式
     */
    private List<String> courseFormat;
    /**
     * 播放平台
     */
    private List<String> livePlatform;

    /**
     * Returns normally only if every rule passes. Fields such as outProductId, model, source and
     * the dispatch dates are not checked here.
     */
    public void validate() {

        // needAddress is null-checked here, before the 0-or-1 test below, because that test
        // unboxes the Integer and would throw NullPointerException on null.
        Preconditions.checkArgument(needAddress != null, "needAddress不能为空");

        Preconditions.checkArgument(initSaleCount != null, "initSaleCount不能为空");
        // Both bounds are inclusive, so 0 and 10000000 pass and 10000001 fails. The null check
        // above must come first because this comparison unboxes the Long.
        Preconditions.checkArgument(initSaleCount >= 0 && initSaleCount <= 10000000, "initSaleCount取值范围[0,10000000]");

        Preconditions.checkArgument((needAddress == 0 || needAddress == 1), "needAddress取值返回不正确");

        Preconditions.checkArgument(netSchoolId != null, "校区不能为空");

        // The && short-circuits, so a null value fails with the message instead of unboxing. Zero
        // is allowed and negative values are rejected.
        Preconditions.checkArgument(realServicePeriod != null && realServicePeriod >= 0, "实际服务周期不能为空");
        Preconditions.checkArgument(freeServicePeriod != null && freeServicePeriod >= 0, "赠送服务周期不能为空");
        Preconditions.checkArgument(examType != null, "考试类型不能为空");
        Preconditions.checkArgument(courseFormat != null, "课程形式不能为空");
        Preconditions.checkArgument(livePlatform != null, "播放平台不能为空");

        // StringUtils.length counts UTF-16 chars, so a 30-character Chinese title passes and 31
        // fails. A title of only whitespace fails through isNotBlank.
        Preconditions.checkArgument(StringUtils.isNotBlank(title) && StringUtils.length(title) <= 30
                , "标题必填,且最多30个字符");

        // The subtitle is optional. A blank value skips the length check entirely, while a
        // non-blank one may be at most 18 characters.
        if (StringUtils.isNotBlank(subTitle)) {
            Preconditions.checkArgument(StringUtils.length(subTitle) <= 18
                    , "subTitle,副标题最多18个字符");
        }

        Preconditions.checkArgument(headImg != null, "headImg不能为空");
        // An empty list passes this loop. A null or blank entry fails.
        for (String img : headImg) {
            Preconditions.checkArgument(StringUtils.isNotBlank(img)
                    , "headImg中不能存在空的图片");
        }

        // Detail images are checked only when descInfo exists and has images. A list of 21 fails
        // on the count before any image is inspected.
        if (Objects.nonNull(descInfo) && CollectionUtils.isNotEmpty(descInfo.getImgs())) {
            Preconditions.checkArgument(CollectionUtils.size(descInfo.getImgs()) <= 20
                    , "商品详情,目前只支持图片, 最多20张");
            for (String img : descInfo.getImgs()) {
                // Images that isWxResource accepts skip the format and size check. Every other
                // image goes to checkImgAndSize with the limit 10 and the messages.
                if (!HttpHeadUtils.isWxResource(img)) {
                    HttpHeadUtils.checkImgAndSize(img
                            , "图片格式不正确", 10
                            , "商品详情图片最大10MB");
                }
            }
        }
        if (CollectionUtils.isNotEmpty(attrs)) {
            for (AttrItem attr : attrs) {
                // A null element is rejected before attr.validate() is called, which would
                // otherwise throw NullPointerException.
                Preconditions.checkArgument(Objects.nonNull(attr)
                        , "attrs元素不能为空");
                attr.validate();
            }
        }

        Preconditions.checkArgument(Objects.nonNull(productType)
                , "productType不能为空");
        // The coupon info is optional and is validated only when present.
        if (couponcodeInfo != null) {
            couponcodeInfo.validate();
        }

        // Each SKU enforces its own rules. A null or empty SKU list passes.
        if (CollectionUtils.isNotEmpty(skus)) {
            for (SkuItemDto dto : skus) {
                dto.validate();
            }
        }

    }
}
