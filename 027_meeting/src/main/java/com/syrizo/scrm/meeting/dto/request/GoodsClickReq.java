/*
 * Serializable record of a product click within a live meeting; validate rejects incomplete input.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 商品点击量
 */
@Data // NOSONAR
public class GoodsClickReq implements Serializable {
    private static final long serialVersionUID = 1L;


    private String accessNum;
    private String meetingId;
    private String productId;
    private String customerStr;
    private String bjyNumber;

    /**
     * Each failing check throws IllegalArgumentException with its message; accessNum, productId
     * and bjyNumber must be non-blank, meetingId need only be non-null, and customerStr is not
     * checked.
     */
    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(accessNum), "accessNum 不能为空");
        Preconditions.checkArgument(meetingId != null, "直播id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(productId), "商品id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(bjyNumber), "客户唯一标识不能为空");
    }

}
