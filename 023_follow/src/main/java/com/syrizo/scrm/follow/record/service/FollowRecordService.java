package com.syrizo.scrm.follow.record.service;

import com.syrizo.scrm.common.enums.FollowRecordType;
import com.syrizo.scrm.follow.record.dto.StageReq;

/**
 * 跟进记录相关的客户操作
 */
public interface FollowRecordService {

    /**
     * 设置成员的客户所处阶段：有结束阶段时结束跟进，否则流转到阶段；都没有时不变。
     * followRecordType 为空时记一条阶段变更的跟进记录。
     */
    void handleStage(Long bizId, String corpId, String weworkUserNum, String contactId, StageReq reqDto,
                     FollowRecordType followRecordType);
}
