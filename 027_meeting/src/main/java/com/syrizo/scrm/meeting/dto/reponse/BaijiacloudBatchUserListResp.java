/*
 * Wraps the list of users returned by a batch add.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.util.List;

import lombok.Data;

/**
 * 批量添加学员的结果
 */
@Data
public class BaijiacloudBatchUserListResp {

    private List<BaijiacloudBatchUserResp> list;
}
