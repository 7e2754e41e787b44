/*
 * Response row for one user's add-friend settings: profile and QR code, status, skip-verify,
 * tagging, remark and welcome options, plus error details, last editor and update time. Lombok
 * @Data generates accessors, equals, hashCode and toString.
 */
package com.syrizo.scrm.addfriend.dto.resp;

import com.syrizo.scrm.addfriend.dto.RemarkDto;
import com.syrizo.scrm.addfriend.dto.SkipVerifyDto;
import com.syrizo.scrm.addfriend.dto.WelcomeDto;
import com.syrizo.scrm.common.enums.EnumDto;
import lombok.Data;

import java.util.Date;

@Data
public class AddFriendCfgListResp {
    private String weworkUserId;

    private String weworkUserNickname;

    private String avatar;

    private String qrcode;

    private EnumDto statusDto;

    /**
     * 1是 0否
     */
    private Integer currentSkipVerify;

    private Integer errorCode;

    private String errorMsg;

    private SkipVerifyDto skipVerify;

    /**
     * Tagging uses the response-side AttachTagRespDto, unlike the other option objects taken from
     * the addfriend dto package.
     */
    private AttachTagRespDto attachTag;

    private RemarkDto remark;

    private WelcomeDto welcome;

    private String updatorName;

    private Date updateTime;
}
