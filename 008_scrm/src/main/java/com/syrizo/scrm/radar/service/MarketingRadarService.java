package com.syrizo.scrm.radar.service;

import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.radar.dto.req.MarketingAddRadarReqDto;
import com.syrizo.scrm.radar.dto.req.MarketingEditRadarReqDto;
import com.syrizo.scrm.radar.dto.req.MarketingRadarListReqDto;
import com.syrizo.scrm.radar.dto.req.RadarBaseReqDto;
import com.syrizo.scrm.radar.dto.req.RadarDetailReqDto;
import com.syrizo.scrm.radar.dto.req.RadarGroupBaseDto;
import com.syrizo.scrm.radar.dto.req.RadarGroupListReqDto;
import com.syrizo.scrm.radar.dto.req.SidebarRadarListReq;
import com.syrizo.scrm.radar.dto.req.SidebarRadarShareListReq;
import com.syrizo.scrm.radar.dto.resp.MarketingRadarDetailRespDto;
import com.syrizo.scrm.radar.dto.resp.MarketingRadarListRespDto;
import com.syrizo.scrm.radar.dto.resp.RadarCustomerDetailResp;
import com.syrizo.scrm.radar.dto.resp.RadarShareDto;
import com.syrizo.scrm.radar.dto.resp.RadarShareRespDto;
import com.syrizo.scrm.radar.dto.resp.RadarStatisticDto;
import com.syrizo.scrm.radar.dto.resp.SidebarRadarListDto;
import com.syrizo.scrm.radar.dto.resp.SidebarRadarShareListDto;

import java.util.List;

/**
 * 雷达相关
 */

public interface MarketingRadarService {

    /**
     * 新增雷达
     */
    String add(MarketingAddRadarReqDto req);


    /**
     * 编辑雷达
     */
    String edit(MarketingEditRadarReqDto req);


    /**
     * 删除雷达
     */
    void del(String id);


    /**
     * 雷达详情
     */
    MarketingRadarDetailRespDto getDetail(String id);


    /**
     * 雷达列表(电脑端)
     */
    List<MarketingRadarListRespDto> queryList(MarketingRadarListReqDto req);

    /**
     * 雷达列表(电脑端，搜索雷达名称等)
     */
    List<StrIdAndNameDto> queryByName(String name);

    /**
     * 已创建雷达列表集合[(雷达ID、名称)集合]
     */
    List<StrIdAndNameDto> radarCreateList();

    /**
     * 分享雷达时可选择的员工列表
     */
    List<StrIdAndNameDto> radarShareUserList(RadarBaseReqDto req);


    /**
     * 分享-获取二维码地址
     */
    String share(String id);


    /**
     * 雷达分享
     */
    RadarShareDto sidebarShareRadar(String id);


    /**
     * 智能雷达
     */
    RadarStatisticDto sidebarRadarStatistic(String shareId);


    /**
     * 智能雷达列表
     */
    List<SidebarRadarListDto> sidebarRadarList(SidebarRadarListReq req);


    /**
     * 智能雷达--我分享的员工
     */
    List<SidebarRadarShareListDto> sidebarShareList(SidebarRadarShareListReq req);


    /**
     * 智能雷达--更新沟通状态
     */
    void updateCommunication(String id);


    /**
     * 获取指定雷达的雷达客户列表
     */
    List<RadarCustomerDetailResp> queryCustomerList(RadarDetailReqDto req);


    /**
     * 获取指定雷达的分享列表
     */
    RadarShareRespDto queryShareList(RadarDetailReqDto req);


    /**
     * 分组新增
     */
    void groupAdd(RadarGroupBaseDto groupDto);


    /**
     * 分组编辑
     */
    void groupMod(RadarGroupBaseDto groupDto);


    /**
     * 分组删除
     */
    void groupDel(RadarGroupBaseDto groupDto);


    /**
     * 分组列表
     */
    List<RadarGroupBaseDto> groupList(RadarGroupListReqDto groupDto);

    /**
     * 初始化分组
     */
    void initGroupNames(Long corpId, String userId);

}
