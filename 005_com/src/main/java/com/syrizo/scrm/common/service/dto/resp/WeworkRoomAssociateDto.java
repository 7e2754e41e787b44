/*
 * Serializable pair of a group room id and its name, with Lombok accessors.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 客户所在群
 */
@Data
public class WeworkRoomAssociateDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String weworkRoomId;

    private String name;
}
