/*
 * Wraps the exported viewing report rows.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.util.List;

import lombok.Data;

/**
 * 导出的直播间观看报表
 */
@Data
public class BaijiacloudExportLiveReportData {

    private List<BaijiacloudExportLiveReportResp> list;
}
