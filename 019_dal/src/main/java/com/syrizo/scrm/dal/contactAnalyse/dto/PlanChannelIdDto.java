/*
 * Pairs a plan id with a channel id, and Lombok's @Data supplies accessors and equality.
 */
package com.syrizo.scrm.dal.contactAnalyse.dto;

import lombok.Data;

@Data
public class PlanChannelIdDto {

    private Long planId;

    private Long channelId;

}
