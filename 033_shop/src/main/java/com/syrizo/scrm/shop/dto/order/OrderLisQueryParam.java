/*
 * Query filter and paging for an order list, with a validate method that checks the status and
 * time-range fields before use. Fields left null or blank are skipped by validation, so they
 * impose no condition.
 */
package com.syrizo.scrm.shop.dto.order;

import cn.hutool.core.date.DateUtil;

import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.shop.enums.WxShopOrderStatus;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class OrderLisQueryParam {

    private Integer status;
    private String productName;
    private String orderId;
    private String mobile;
    /**
     * 格式为yyyy-MM-dd HH:mm:ss
     */
    private String orderStartTime;
    /**
     * 格式为yyyy-MM-dd HH:mm:ss
     */
    private String orderEndTime;

    private PageDto pageDto;

    public void validate(){
        // A null status is not checked at all; only a supplied value must be known.
        if(status != null) {
            // Zero is accepted on top of the statuses known to WxShopOrderStatus; any other
            // unknown value makes Preconditions throw IllegalArgumentException, not
            // BusinessException.
            Preconditions.checkArgument(status == 0 || WxShopOrderStatus.isExistByStatus(status),
                    "status不存在");
        }
        if(StringUtils.isNotBlank(orderStartTime)){
            try {
                // The parsed date is thrown away; this call only proves the string matches the
                // pattern, and any parse failure becomes a PARAM_ERROR business exception.
                DateUtil.parse(orderStartTime, "yyyy-MM-dd HH:mm:ss");
            }catch(Exception e){
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "orderStartTime格式错误");
            }
        }
        if(StringUtils.isNotBlank(orderEndTime)){
            try {
                DateUtil.parse(orderEndTime, "yyyy-MM-dd HH:mm:ss");
            }catch(Exception e){
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "orderEndTime格式错误");
            }
        }
    }

}
