/*
 * Declares the management and reporting operations for sensitive word groups. qualityCheckList,
 * qualityCheckDateCountDetail, qualityCheckWordCountDetail and export all take the same
 * QualityCheckReqDto. One filter object can therefore drive the result list, the per-date counts,
 * the per-word counts and the export.
 */
package com.syrizo.scrm.chat.check.service;

import com.syrizo.scrm.chat.check.dto.req.BatchNotifyListReq;
import com.syrizo.scrm.chat.check.dto.req.QualityAddAndModReqDto;
import com.syrizo.scrm.chat.check.dto.req.QualityCheckListReqDto;
import com.syrizo.scrm.chat.check.dto.req.QualityCheckReqDto;
import com.syrizo.scrm.chat.check.dto.req.QualityDelReqDto;
import com.syrizo.scrm.chat.check.dto.resp.BatchNotifyListResp;
import com.syrizo.scrm.chat.check.dto.resp.QuaityCheckDateRespDto;
import com.syrizo.scrm.chat.check.dto.resp.QualityCheckRespDto;
import com.syrizo.scrm.chat.check.dto.resp.QualityCheckWordDetail;
import com.syrizo.scrm.chat.check.dto.resp.QualityCheckWordRespDto;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 会话质检：敏感词组的增删改查，质检记录的查询、统计和导出
 */
public interface QualityWordCheckService {

    /**
     * A single method covers both create and modify; the request object decides which one happens.
     */
    void qualityAddAndMod(QualityAddAndModReqDto reqDto);

    void qualityDel(QualityDelReqDto reqDto);

    List<QualityCheckWordRespDto> qualityList(QualityCheckListReqDto reqDto);

    List<QualityCheckRespDto> qualityCheckList(QualityCheckReqDto reqDto);

    List<QuaityCheckDateRespDto> qualityCheckDateCountDetail(QualityCheckReqDto reqDto);

    List<QualityCheckWordDetail> qualityCheckWordCountDetail(QualityCheckReqDto reqDto);

    /**
     * Returns nothing; its output goes through the HttpServletResponse the caller passes in.
     */
    void export(QualityCheckReqDto reqDto, HttpServletResponse response);

    List<BatchNotifyListResp> batchNotifyList(BatchNotifyListReq req);
}
