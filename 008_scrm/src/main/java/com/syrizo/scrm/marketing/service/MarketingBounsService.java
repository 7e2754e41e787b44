/*
 * Contract for reward codes held as batches with per-code detail rows. Batches come in through an
 * Excel import stream or a direct add. They are read back as filtered lists or usable-only lists,
 * and go out as an Excel export written straight into the HTTP response. Single detail rows are
 * handed out for award requests.
 */
package com.syrizo.scrm.marketing.service;

import com.syrizo.scrm.dal.marketing.entity.MarketingBounsCodeSub;
import com.syrizo.scrm.marketing.dto.BounsAddReqDto;
import com.syrizo.scrm.marketing.dto.BounsAwardReqDto;
import com.syrizo.scrm.marketing.dto.BounsExportReqDto;
import com.syrizo.scrm.marketing.dto.BounsListRespDto;
import com.syrizo.scrm.marketing.dto.BounsReqDto;
import com.syrizo.scrm.marketing.dto.BounsSubListRespDto;
import com.syrizo.scrm.marketing.dto.BounsSubReqDto;
import com.syrizo.scrm.marketing.dto.ImportBoundResDto;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * 奖励码配置 服务类
 * </p>
 */
public interface MarketingBounsService {

    /**
     * 导入奖励码excel
     */
    ImportBoundResDto importBounsExcel(InputStream inputStream);

    /**
     * 导出奖励码excel
     */
    void exportBounsExcel(BounsExportReqDto reqDto, HttpServletResponse httpServletResponse);

    /**
     * 新增奖励码
     */
    void addBouns(BounsAddReqDto reqDto);

    /**
     * 查询奖励码列表
     */
    List<BounsListRespDto> getBounsList(BounsReqDto reqDto);

    /**
     * 查询奖励码列表, 可用
     */
    List<BounsListRespDto> getUseBounsList();

    /**
     * 查询奖励码明细列表
     */
    List<BounsSubListRespDto> getBounsSubList(BounsSubReqDto reqDto);

    /**
     * Returns one MarketingBounsCodeSub detail row for the award request; the plan is passed as a
     * String, unlike the Long plan ids used by the other services.
     */
    MarketingBounsCodeSub getBounsCode(BounsAwardReqDto reqDto, String plan);
}
