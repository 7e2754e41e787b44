/*
 * Request to generate a scheme link. validate() requires only the nested JumpWxaReqDto, leaving
 * the biz id and every expiry field optional.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;

import java.util.Date;

import lombok.Data;

@Data
public class GenSchemeReqDto {
    private Long bizId;
    private JumpWxaReqDto jumpWxaReqDto;
    private Integer expireInterval;
    private Date expireTime;
    private Integer expireType;
    private Boolean isExpire;

    public void validate() {
        Preconditions.checkArgument(jumpWxaReqDto != null, "jumpWxaReqDto不能为空");
    }
}
