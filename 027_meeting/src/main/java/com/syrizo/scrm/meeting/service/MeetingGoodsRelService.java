/*
 * Lists, adds and removes the products linked to a meeting.
 */
package com.syrizo.scrm.meeting.service;

import com.syrizo.scrm.dal.meeting.dto.MeetingGoodsRelDto;
import com.syrizo.scrm.meeting.dto.request.MeetingGoodsAddParam;
import java.util.List;

/**
 * 会议关联商品：列表、添加与删除。
 */
public interface MeetingGoodsRelService {

    /**
     * Takes a whole MeetingGoodsRelDto as the filter, not a bare meeting id.
     */
    List<MeetingGoodsRelDto> listByMeetingId(MeetingGoodsRelDto dto);

    void addMeetingGoods(MeetingGoodsAddParam param);

    void delMeetingGoods(MeetingGoodsRelDto dto);
}
