/*
 * Room page request naming a plan and one of its groups.
 */
package com.syrizo.scrm.roomplan.dto.client;

import lombok.Data;

/**
 * 拉群页选分组取码：活动编号和分组编号
 */
@Data
public class ClientGroupParam {

    private String planId;

    private String groupId;
}
