/*
 * Declares the business-customer operations: status changes, listing, editing and expiry checks,
 * app binding and review, partner docking information, the biz origin, and mapping a biz id to its
 * corp id. Most operations take a request DTO, and the write operations return nothing.
 */
package com.syrizo.scrm.biz.service;

import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.scrm.app.center.dto.req.AppBindReqDto;
import com.syrizo.scrm.app.center.dto.req.AppReviewReqDto;
import com.syrizo.scrm.biz.dto.request.BizEditReqDto;
import com.syrizo.scrm.biz.dto.request.BizReqDto;
import com.syrizo.scrm.biz.dto.request.BizUnableReqDto;
import com.syrizo.scrm.biz.dto.request.PartnerReqDto;
import com.syrizo.scrm.biz.dto.response.BizCustomerRespDto;
import com.syrizo.scrm.biz.dto.response.PartnerInfoRespDto;
import com.syrizo.scrm.common.dto.IdDto;

import java.util.List;

public interface BizService {

    void updateStatusById(BizUnableReqDto reqDto);

    List<BizCustomerRespDto> getBizList(BizReqDto reqDto);

    void editBiz(BizEditReqDto reqDto);

    /**
     * Takes no argument and returns nothing, so any expired status it finds can only show up as
     * changes made by the implementation.
     */
    void queryExpireBizStatus();

    /**
     * app绑定
     * @param reqDto
     */
    void appBinding(AppBindReqDto reqDto);

    /**
     * 自主研发app 设置
     * @param reqDto
     */
    void appReview(AppReviewReqDto reqDto);

    void enableCustomizedApp(IdDto idDto);

    /**
     * 获取用来对接的信息
     * @param reqDto
     * @return
     */
    PartnerInfoRespDto partnerInfo(PartnerReqDto reqDto);


    /**
     * 主动绑定账户
     * @param reqDto
     * @return
     */
    PartnerInfoRespDto bindAccount(PartnerReqDto reqDto);

    void setBizOrigin(Long originId);

    IdAndNameDto getBizOriginInfo();

    /**
     * 根据业务 ID 得到对应的 corpId
     */
    String getCorpIdByBizId(Long bizId);
}
