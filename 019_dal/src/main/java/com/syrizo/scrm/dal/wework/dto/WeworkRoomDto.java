/*
 * A value holder for one customer group's id and name, built empty or with both in that order.
 */
package com.syrizo.scrm.dal.wework.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 客户群的id与名称
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WeworkRoomDto {
    private String weworkRoomId;
    private String name;
}
