/*
 * One selectable group on the visitor page, identified by its code's state.
 */
package com.syrizo.scrm.marketing.dto.client;

import lombok.Data;

/**
 * 访客页上的一个分组：id 为其活码的 state
 */
@Data
public class MarketingGroupInfoDto {
    private String id;

    private String name;
}
