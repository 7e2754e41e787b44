/*
 * Carries the fields of a coupon create-or-update request and, through validate(), checks them in
 * a fixed order before the request is used. A failed rule throws IllegalArgumentException from
 * Guava Preconditions with a Chinese message, except unparseable time strings, which become
 * BusinessException with BUSINESS_ERROR. The checks run name, type and usage scenario first, then
 * the presence of validInfo and promoteInfo, discount limits and per-type discount fields, receive
 * settings, the receive window, the validity window, and finally promoteType. Both time windows
 * are parsed as yyyy-MM-dd HH:mm:ss and compared against one captured current time.
 */
package com.syrizo.scrm.coupon.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.GoodsValidType;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.coupon.dto.CouponDiscountInfoDto;
import com.syrizo.scrm.coupon.dto.CouponExtInfoDto;
import com.syrizo.scrm.coupon.dto.CouponPromoteInfoDto;
import com.syrizo.scrm.coupon.dto.CouponReceiveInfoDto;
import com.syrizo.scrm.coupon.dto.CouponValidInfoDto;
import com.syrizo.scrm.coupon.enums.CouponPromoteType;
import com.syrizo.scrm.coupon.enums.CouponType;
import com.syrizo.scrm.coupon.enums.CouponUsageScenario;

import java.util.Date;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class CouponCreateOrUpdateReq {
    /**
     * Not examined by validate(), so it may be null or blank.
     */
    private String couponId;
    private Integer type;
    private String name;
    private Integer usageScenario;
    private CouponDiscountInfoDto discountInfo;// 必填
    private CouponExtInfoDto extInfo;
    private CouponPromoteInfoDto promoteInfo;// 必填
    private CouponReceiveInfoDto receiveInfo;// 必填
    private CouponValidInfoDto validInfo;// 必填

    /**
     * Returns normally only when every rule holds; the first failing rule ends the call, so one
     * error is reported per call. Checks that read name, type, usageScenario, validInfo,
     * promoteInfo and receiveInfo come after the null check for that field.
     */
    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(name),"name不能为空");
        // Length counts UTF-16 chars, so a 10-character Chinese name passes and an 11-character
        // one fails.
        Preconditions.checkArgument(name.length() <= 10,"name长度不能超10");
        Preconditions.checkArgument(type != null && CouponType.isExistByType(type),"type为空或不存在");
        Preconditions.checkArgument(usageScenario != null,"优惠券使用场景不能为空");
        boolean usageScenarioType = CouponUsageScenario.isExistByType(usageScenario);
        Preconditions.checkArgument(usageScenarioType,"优惠券使用场景范围错误");
        Preconditions.checkArgument(validInfo != null,"validInfo不能为空");
        Preconditions.checkArgument(promoteInfo != null,"promoteInfo不能为空");
        // Narrows type to product full-discount or product direct-discount; any other existing
        // type is rejected here, before the per-type field rules.
        Preconditions.checkArgument(type.equals(CouponType.PRODUCT_FULL_DISCOUNT.getType()) || type.equals(CouponType.PRODUCT_DIRECT_DISCOUNT.getType()),"暂时只支持商品满减券和商品直减券");
        if(discountInfo.getDiscountFee() != null){
            // The bound is computed in long because of 10000L: 42949672 * 10000 = 429,496,720,000,
            // which would overflow int. The message quotes the unscaled 42949672.
            Preconditions.checkArgument(discountInfo.getDiscountFee() <= 42949672 * 10000L,"discountFee不能超过42949672");
        }
        if(discountInfo.getDiscountNum() != null){
            // discountNum uses the plain bound 42949672 with no scaling, unlike discountFee.
            Preconditions.checkArgument(discountInfo.getDiscountNum() <= 42949672,"discountNum不能超过42949672");
        }
        int noteMaxLen = 1000;
        // extInfo is optional. Blank notes skip the length rule.
        if(extInfo != null && StringUtils.isNotBlank(extInfo.getNotes())){
            Preconditions.checkArgument(extInfo.getNotes().length() <= noteMaxLen,"备注不能超过1千字");
        }
        // 条件满足
        if(CouponType.PRODUCT_CONDITION_DISCOUNT.getType().equals(type)){
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(discountInfo.getProductIds()),"商品条件折券productIds不能为空");
            Preconditions.checkArgument(discountInfo.getProductCnt() != null,"商品条件折券productCnt不能为空");
            Preconditions.checkArgument(discountInfo.getDiscountNum() != null,"商品条件折券discountNum不能为空");
        }else if(CouponType.PRODUCT_FULL_DISCOUNT.getType().equals(type)){
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(discountInfo.getProductIds()),"商品满减券productIds不能为空");
            Preconditions.checkArgument(discountInfo.getProductPrice() != null,"商品满减券productPrice不能为空");
            Preconditions.checkArgument(discountInfo.getDiscountFee() != null,"商品满减券discountFee不能为空");
        }else if(CouponType.PRODUCT_FLAT_DISCOUNT.getType().equals(type)){
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(discountInfo.getProductIds()),"商品统一折扣券productIds不能为空");
            Preconditions.checkArgument(discountInfo.getDiscountNum() != null,"商品统一折扣券discountNum不能为空");
        }else if(CouponType.PRODUCT_DIRECT_DISCOUNT.getType().equals(type)){
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(discountInfo.getProductIds()),"商品直减券productIds不能为空");
            Preconditions.checkArgument(discountInfo.getDiscountFee() != null,"商品满减券discountFee不能为空");
        }else if(CouponType.STORE_CONDITION_DISCOUNT.getType().equals(type)){
            Preconditions.checkArgument(discountInfo.getProductCnt() != null,"店铺条件折扣券productCnt不能为空");
            Preconditions.checkArgument(discountInfo.getDiscountNum() != null,"店铺条件折扣券discountNum不能为空");
        }else if(CouponType.STORE_FULL_DISCOUNT.getType().equals(type)){
            Preconditions.checkArgument(discountInfo.getProductPrice() != null,"店铺满减券productPrice不能为空");
            Preconditions.checkArgument(discountInfo.getDiscountFee() != null,"店铺满减券discountFee不能为空");
        }else if(CouponType.STORE_FLAT_DISCOUNT.getType().equals(type)){
            Preconditions.checkArgument(discountInfo.getDiscountNum() != null,"店铺统一折扣券discountNum不能为空");
        }else if(CouponType.STORE_DIRECT_DISCOUNT.getType().equals(type)){
            Preconditions.checkArgument(discountInfo.getDiscountFee() != null,"店铺直减券discountFee不能为空");
        }
        // receiveInfo is checked only here, after the discount rules, so a request missing it
        // fails later than one missing validInfo or promoteInfo.
        Preconditions.checkArgument(receiveInfo != null,"receiveInfo不能为空");
        Preconditions.checkArgument(receiveInfo.getLimitNumOnePerson() != null,"单人限领张数不能为空");
        Preconditions.checkArgument(receiveInfo.getTotalNum() != null,"优惠券领用总数不能为空");
        // Blank start or end strings are rejected here, so the parsing below always receives
        // non-blank text.
        Preconditions.checkArgument(StringUtils.isNotBlank(receiveInfo.getStartTime()),"优惠券领用开始时间不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(receiveInfo.getEndTime()),"优惠券领用结束时间不能为空");
        Preconditions.checkArgument(validInfo.getValidType() != null && GoodsValidType.isExistByType(validInfo.getValidType()),"validType为空或不存在");
        // 领取时间合法
        Date now = new Date();
        Date receiveInfoStartTime = null;
        Date receiveInfoEndTime = null;
        // An exception from parsing either time is turned into BusinessException, so callers see a
        // business error rather than a parse exception.
        try{
            receiveInfoStartTime = DateUtil.getDate(receiveInfo.getStartTime(),"yyyy-MM-dd HH:mm:ss");
            receiveInfoEndTime = DateUtil.getDate(receiveInfo.getEndTime(),"yyyy-MM-dd HH:mm:ss");
        }catch (Exception e){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"领券时间格式错误");
        }
        // Covers a parser that returns null instead of throwing; both cases give the same message.
        Preconditions.checkArgument(receiveInfoStartTime != null && receiveInfoEndTime != null,"领券时间格式错误");
        // Comparisons are strict: a start equal to the end, or an end equal to now, is rejected.
        Preconditions.checkArgument(receiveInfoStartTime.getTime() < receiveInfoEndTime.getTime(),"领券开始时间必须早于领券结束时间");
        Preconditions.checkArgument(receiveInfoEndTime.getTime() > now.getTime(),"领券结束时间必须晚于当前时间");
        // 有效期时间
        if(GoodsValidType.COUPON_VALID_TYPE_TIME.getType().equals(validInfo.getValidType())){
            Preconditions.checkArgument(validInfo.getValidStartTime() != null,"validStartTime不能为空");
            Preconditions.checkArgument(validInfo.getValidEndTime() != null,"validEndTime不能为空");
            Date endTime = null;
            Date startTime = null;
            try{
                startTime = DateUtil.getDate(validInfo.getValidStartTime(),"yyyy-MM-dd HH:mm:ss");
                endTime = DateUtil.getDate(validInfo.getValidEndTime(),"yyyy-MM-dd HH:mm:ss");
            }catch (Exception e){
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"有效期时间格式错误");
            }
            Preconditions.checkArgument(startTime != null && endTime != null,"有效期时间格式错误");
            Preconditions.checkArgument(startTime.getTime() < endTime.getTime(),"有效期开始时间必须早于有效期结束时间");
            Preconditions.checkArgument(endTime.getTime() > now.getTime(),"有效期结束时间必须晚于当前时间");
            // Each validity bound must be strictly later than the matching receive bound; e.g.
            // receive 10:00–12:00 with valid 10:30–12:00 fails the end check, while valid
            // 10:30–12:30 passes.
            Preconditions.checkArgument(startTime.getTime() > receiveInfoStartTime.getTime(),"有效期开始时间必须晚于领券开始时间");
            Preconditions.checkArgument(endTime.getTime() > receiveInfoEndTime.getTime(),"有效期结束时间必须晚于领券结束时间");
        }else if(GoodsValidType.COUPON_VALID_TYPE_DAY.getType().equals(validInfo.getValidType())){
            // 领券后N天有效
            Preconditions.checkArgument(validInfo.getValidDayNum() != null,"validDayNum不能为空");
        }
        // Checked last, so date errors are reported before a bad promoteType.
        Preconditions.checkArgument(promoteInfo.getPromoteType() != null && CouponPromoteType.isExistByType(promoteInfo.getPromoteType()),"promoteType为空或不存在");
    }
}
