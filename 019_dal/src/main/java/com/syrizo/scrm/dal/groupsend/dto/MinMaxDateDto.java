/*
 * Result of MessageGroupSendDetailMapper.queryMinMaxCreateTime; Lombok generates the accessors.
 */
package com.syrizo.scrm.dal.groupsend.dto;

import java.util.Date;

import lombok.Data;

/**
 * 一组时间中最早与最晚的；没有时两者为 null
 */
@Data
public class MinMaxDateDto {
    private Date min;

    private Date max;
}
