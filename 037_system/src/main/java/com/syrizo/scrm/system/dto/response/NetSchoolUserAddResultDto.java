/*
 * An envelope of code and msg. The nested NewUser holds only the uid that the net school assigned.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校新建用户接口的返回, data.uid 为新用户的网校id
 */
@Data
public class NetSchoolUserAddResultDto {

    private int code;

    private String msg;

    private NewUser data;

    @Data
    public static class NewUser {
        private Integer uid;
    }
}
