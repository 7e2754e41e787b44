/*
 * One page of users linked to a class, together with the total count.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.util.List;

import lombok.Data;

/**
 * 教室关联的学员列表（一页）
 */
@Data
public class BaijiacloudClassUserResp {

    private List<BaijiacloudBatchUserResp> list;

    private Integer total;
}
