/*
 * One friend row with profile, corp, remark, tags, source name and add time; Lombok generates the
 * accessors.
 */
package com.syrizo.scrm.addfriend.dto.resp;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 成员经专属二维码添加的新好友
 */
@Data
public class AddFriendListResp {

    private String contactId;

    private String nickname;

    private String avatar;

    /** 1 微信用户；2 企业微信用户 */
    private Integer type;

    private String corpName;

    private String customerNum;

    private String remarkName;

    /**
     * Tag names held as plain strings.
     */
    private List<String> weworkTags;

    /** 来源 */
    private String originName;

    private Date addTime;
}
