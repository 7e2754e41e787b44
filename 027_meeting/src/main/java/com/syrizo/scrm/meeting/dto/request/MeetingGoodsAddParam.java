/*
 * Request that adds goods to one meeting: the target meeting id plus the goods relation entries to
 * attach.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.syrizo.scrm.dal.meeting.dto.MeetingGoodsRelDto;
import lombok.Data;

import java.util.List;

/**
 * 商品添加类
 */
@Data
public class MeetingGoodsAddParam {

    private Long meetingId;

    private List<MeetingGoodsRelDto> meetingGoodsDtoList;
}
