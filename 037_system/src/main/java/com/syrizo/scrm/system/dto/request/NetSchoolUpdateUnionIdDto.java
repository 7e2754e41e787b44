/*
 * Lombok holder pairing a user id with a unionId.
 */
package com.syrizo.scrm.system.dto.request;

import lombok.Data;

/**
 * 更新网校学员的 unionId
 */
@Data
public class NetSchoolUpdateUnionIdDto {

    /**
     * 网校学员id
     */
    private String userId;

    private String unionId;
}
