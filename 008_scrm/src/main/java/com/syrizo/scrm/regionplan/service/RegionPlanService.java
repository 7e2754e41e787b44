/*
 * Declares the region plan operations. Add and edit take a RegionPlanDto and return a String.
 * Detail returns an untyped Object, enable takes switch parameters, and list returns marketing
 * list items. QR code selection also receives the HTTP request, and checkWeworkUserRegion returns
 * member records for a CheckUserReq.
 */
package com.syrizo.scrm.regionplan.service;

import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.marketing.dto.MarketingListItemDto;
import com.syrizo.scrm.marketing.dto.MarketingListParams;
import com.syrizo.scrm.marketing.dto.MarketingPlanSwitchParams;
import com.syrizo.scrm.regionplan.dto.CheckUserReq;
import com.syrizo.scrm.regionplan.dto.RegionPlanDto;
import com.syrizo.scrm.regionplan.dto.RegionPlanQrcodeDto;
import com.syrizo.scrm.regionplan.dto.RegionQrcodeDto;
import com.syrizo.scrm.regionplan.dto.SelectRegionPlanQrcodeDto;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * 城市运营计划表 服务类
 * </p>
 *
 */
public interface RegionPlanService {

    String add(RegionPlanDto regionPlanDto);

    String edit(RegionPlanDto regionPlanDto);

    /**
     * The return type is Object, so callers must know the concrete type that comes back.
     */
    Object detail(BaseDto baseDto);

    void enable(MarketingPlanSwitchParams params);

    List<MarketingListItemDto> list(MarketingListParams req);

    RegionPlanQrcodeDto selectRegionPlanQrcode(HttpServletRequest request, SelectRegionPlanQrcodeDto qrcodeDto);

    List<RegionQrcodeDto> regionQrcodeList(BaseDto baseDto);

    List<WeworkUserDto> checkWeworkUserRegion(CheckUserReq req);
}
