package com.syrizo.scrm.common.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The Kafka message asking to convert a member's or customer's id of a corp. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentIdConvertDto {
    /**
     * corpId names the corp; userId or externalUserId is the id to convert.
     */
    private Long bizId;
    private String corpId;
    private String userId;
    private String externalUserId;
}
