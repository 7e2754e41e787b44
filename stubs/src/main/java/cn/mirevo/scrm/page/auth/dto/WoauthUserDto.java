/*
 * Stand-in for the page-auth library's signed-in page user (outside code): who opened a page after the WeChat Work /
 * WeChat OAuth sign-in, as the request carries it (see WoauthParseUtil).
 */
package cn.mirevo.scrm.page.auth.dto;

import lombok.Data;

@Data
public class WoauthUserDto {
    private Long bizId;
    private String corpId;
    /** The member's userid when a member of the corp opened the page. */
    private String userId;
    /** The external contact's id when a customer of the corp opened the page. */
    private String externalUserId;
    private String appId;
    private String openId;
    /** The WeChat unionid. */
    private String uniqueId;
    /** The visitor's id for the page, one per visitor. */
    private String uniqId;
    private String name;
    private String avatar;
    private Integer sex;
    private String ip;
    private String cookie;
}
