package com.syrizo.scrm.meeting.dto.request;

import lombok.Data;

/**
 * 导出直播间的观看报表
 */
@Data // NOSONAR
public class ExportLiveReportReqDto extends BaijiacloudBaseReqDto {

    /**
     * 房间号
     */
    private String roomId;

    /**
     * 日期（yyyy-MM-dd）
     */
    private String date;
}
