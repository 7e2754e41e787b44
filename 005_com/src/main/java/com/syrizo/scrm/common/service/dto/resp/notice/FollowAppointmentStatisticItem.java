/*
 * Serializable per-day counts of appointments not yet followed and followed, with the date kept as
 * a String; the all-args constructor takes date, notFollowCount and followCount in that order.
 */
package com.syrizo.scrm.common.service.dto.resp.notice;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 跟进预约按日统计
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FollowAppointmentStatisticItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String date;

    private Integer notFollowCount;

    private Integer followCount;
}
