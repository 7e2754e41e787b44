/*
 * One-method contract for publishing FollowRecordMsg objects; callers get no result back.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.FollowRecordMsg;

public interface FollowRecordMsgService {

    /**
     * 跟进记录发送到kafka
     * @param msg 跟进记录对象
     */
    void followRecordToKafka(FollowRecordMsg msg);

}
