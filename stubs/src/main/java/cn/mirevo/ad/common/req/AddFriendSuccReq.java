/* Stand-in for the ad service's request dtos (outside code): a contact added through an ad's WeChat Work card, reported back to the ad side. */
package cn.mirevo.ad.common.req;

import lombok.Data;

@Data
public class AddFriendSuccReq {
    private String corpId;
    private String contactId;
    private String unionId;
    private String nickName;
    private String avatar;
    private Integer gender;
    private String state;
    private String weworkUserNum;
    private String weworkUserName;
}
