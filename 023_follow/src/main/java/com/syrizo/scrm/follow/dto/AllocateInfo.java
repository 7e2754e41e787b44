/*
 * Plain data holder; Lombok's @Data generates its accessors, equals and toString.
 */
package com.syrizo.scrm.follow.dto;

import lombok.Data;

@Data
public class AllocateInfo {
    private String handoverUserId;

    private String contactId;

    private String takeoverUserId;

    private Integer allocateType;
}
