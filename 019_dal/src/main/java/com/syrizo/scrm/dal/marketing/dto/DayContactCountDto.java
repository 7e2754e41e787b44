/*
 * One day's participating customer count for a daily trend. The all-args constructor takes date,
 * then count.
 */
package com.syrizo.scrm.dal.marketing.dto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 每天的参与客户数
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DayContactCountDto {
    private Date date;
    private Integer contactCount;
}
