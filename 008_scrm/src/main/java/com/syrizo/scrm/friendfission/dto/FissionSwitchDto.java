/*
 * Holds a fission plan's Integer switch settings, with getters, setters, equals and toString
 * generated by Lombok's @Data.
 */
package com.syrizo.scrm.friendfission.dto;

import lombok.Data;

@Data
public class FissionSwitchDto {
    //是否仅限新粉参与
    private Integer isLimitNewCustomer;
    //好友删除后，是否取消助力关系
    private Integer invalidOnDisfollow;
    //是否给客户打标签
    private Integer enableAttachTag;
    //邀请二维码类型
    private Integer inviteQrcodeType;
}
