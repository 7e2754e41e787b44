/*
 * Returns the issued token together with the business's name.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 给网校的本系统登录 token
 */
@Data
public class NetSchoolGetTokenRespDto {

    private String token;

    private String bizName;
}
