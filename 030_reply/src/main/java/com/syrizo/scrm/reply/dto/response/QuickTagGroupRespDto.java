/*
 * A quick tag group as listed: its id and name only.
 */
package com.syrizo.scrm.reply.dto.response;

import lombok.Data;

@Data
public class QuickTagGroupRespDto {
    private String id;
    private String groupName;
}
