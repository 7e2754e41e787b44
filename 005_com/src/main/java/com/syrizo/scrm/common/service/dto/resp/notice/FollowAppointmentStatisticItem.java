package com.syrizo.scrm.common.service.dto.resp.notice;

import lombok.Data;

import java.io.Serializable;

@Data
public class FollowAppointmentStatisticItem implements Serializable {
}
