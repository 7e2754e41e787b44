/*
 * A member's own reply group with its display order and default flag.
 */
package com.syrizo.scrm.reply.dto.response;

import lombok.Data;

@Data
public class PersonGroupListRespDto {
    private Long groupId;
    private String groupName;
    private Integer order;
    private Integer isDefault;
}
