package com.syrizo.scrm.dynamicform.dto;

import java.util.Date;

import lombok.Data;

/**
 * 通过分享链接提交表单的客户
 */
@Data
public class WeworkSubmitCustomerDto {
    private String nickname;
    private String avatar;
    private String contactId;
    private String corpName;
    private Date submitTime;
    /**
     * 是否为分享人的好友，1:是
     */
    private Integer isFriend;
}
