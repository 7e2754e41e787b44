/*
 * An envelope whose data is a page: total, alongside the userList of returned users.
 */
package com.syrizo.scrm.system.dto.response;

import java.util.List;

import lombok.Data;

/**
 * 网校用户列表接口的返回
 */
@Data
public class NetSchoolUserListResultDto {

    private int code;

    private String msg;

    private UserPage data;

    @Data
    public static class UserPage {
        private Integer total;

        private List<NetSchoolUser> userList;
    }
}
