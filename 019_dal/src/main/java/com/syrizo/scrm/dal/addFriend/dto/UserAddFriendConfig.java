/*
 * Lombok @Data gives the five fields getters, setters, equals, hashCode and toString.
 */
package com.syrizo.scrm.dal.addFriend.dto;

import lombok.Data;

/**
 * 加好友配置列表中的一个员工
 */
@Data
public class UserAddFriendConfig {
    private String num;
    private String weworkUserId;
    private String name;
    private String avatar;
    private Integer status;
}
