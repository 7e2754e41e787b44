/*
 * Checks and normalizes a product-creation request in place before it is used. validate() sets a
 * default brand id, checks title and subtitle lengths and the counts of main and detail images,
 * and sends each image to HttpHeadUtils for format and size checks unless isWxResource marks it.
 * It then requires exactly three category levels, fills in missing level numbers, and calls
 * validate() on each nested DTO. Any failed check throws IllegalArgumentException through Guava
 * Preconditions with the given message.
 */
package com.syrizo.scrm.shop.dto.spu.req;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.shop.dto.AttrItem;
import com.syrizo.scrm.shop.dto.spu.dto.CategoryLevelDto;
import com.syrizo.scrm.shop.dto.spu.dto.CouponCodeInfo;
import com.syrizo.scrm.shop.dto.spu.dto.ExpressInfo;
import com.syrizo.scrm.shop.dto.spu.dto.SkuItemDto;
import com.syrizo.scrm.shop.dto.spu.dto.DescInfoDto;
import com.syrizo.scrm.utils.HttpHeadUtils;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 添加商品请求
 */
@Data
public class SpuAddReq {
    /**商家自己定义的商品ID*/
    protected String outProductId;
    /**商品标题*/
    protected String title;
    /**商品副标题(非必填)*/
    protected String subTitle;
    /**商品主图列表*/
    protected List<String> headImg;
    /**商品详情*/
    protected DescInfoDto descInfo;
    /**品牌ID*/
    protected String brandId;
    /**商品类目*/
    protected List<CategoryLevelDto> cats;
    /**商品属性*/
    protected List<AttrItem> attrs;
    /**商品型号*/
    protected String model;
    /**运费信息*/
    protected ExpressInfo expressInfo;
    /**sku列表*/
    protected List<SkuItemDto> skus;
    /**优惠券信息*/
    protected CouponCodeInfo couponcodeInfo;
    /**商品类型(2 券码商品)*/
    protected Integer productType;
    /**商品状态*/
    protected Integer status;
    /**编辑状态*/
    protected Integer editStatus;

    /**
     * Mutates the request as it runs. A default brandId or filled-in category levels stay set even
     * if a later check throws.
     */
    public void validate(){
        // A null, empty or "0" brand id is replaced by the fixed default id rather than rejected.
        if (StringUtils.isEmpty(brandId) || "0".equals(brandId)) {
            brandId = "2100000000";
        }
        // StringUtils.length counts UTF-16 chars and returns 0 for null, so a 60-char title passes
        // and a 61-char title fails.
        Preconditions.checkArgument(StringUtils.isNotBlank(title) && StringUtils.length(title) <= 60 , "标题必填,且最多60个字符");
        if(StringUtils.isNotBlank(subTitle)){
            Preconditions.checkArgument(StringUtils.length(subTitle) <= 18 , "subTitle,副标题最多18个字符");
        }
        // A null or empty list fails here, which also keeps the loop below from dereferencing a
        // null headImg.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(headImg) && CollectionUtils.size(headImg) <= 9 , "headImg,主图不能为空,最多9张");
        for(String img : headImg){
            Preconditions.checkArgument(StringUtils.isNotBlank(img),"headImg中不能存在空的图片");
            // 微信图片不校验
            if (!HttpHeadUtils.isWxResource(img)) {
                HttpHeadUtils.checkImgAndSize(img, "图片格式不正确", 10 , "商品图片最大10MB");
            }
        }
        // Detail images are optional. A null descInfo or an empty image list skips these checks
        // entirely.
        if(Objects.nonNull(descInfo) && CollectionUtils.isNotEmpty(descInfo.getImgs())){
            Preconditions.checkArgument(CollectionUtils.size(descInfo.getImgs()) <= 20 , "商品详情,目前只支持图片, 最多20张");
            for(String img : descInfo.getImgs()){
                // 微信图片不校验
                if (!HttpHeadUtils.isWxResource(img)) {
                    HttpHeadUtils.checkImgAndSize(img, "图片格式不正确", 10 , "商品详情图片最大10MB");
                }
            }
        }

        Preconditions.checkArgument(CollectionUtils.isNotEmpty(cats) && cats.size()==3 , "商品类目不能为空,且类目必须为三级结构");
        // Levels are inferred from list position when absent, so the first element becomes 1 and
        // the third becomes 3. Levels that are already set are kept.
        for(int i=0; i<cats.size();i++){
            CategoryLevelDto cat = cats.get(i);
            Preconditions.checkArgument(Objects.nonNull(cat) ,"cats元素不能为空");
            if(Objects.isNull(cat.getLevel())){
                cat.setLevel(i+1);
            }
            cat.validate();
        }

        if(CollectionUtils.isNotEmpty(attrs)){
            for(AttrItem attr : attrs){
                Preconditions.checkArgument(Objects.nonNull(attr),"attrs元素不能为空");
                attr.validate();
            }
        }

        // The null check short-circuits first, so unboxing productType for == 2 cannot throw
        // NullPointerException.
        Preconditions.checkArgument(Objects.nonNull(productType) && productType == 2 , "productType目前必须是券码商品,设置为2");
        Preconditions.checkArgument(Objects.nonNull(couponcodeInfo), "couponcodeInfo 不能为空");
        couponcodeInfo.validate();
        // SKUs are optional here; a null or empty list passes without checks.
        if(CollectionUtils.isNotEmpty(skus)){
            for(SkuItemDto dto : skus){
                dto.validate();
            }
        }
    }

}
