package com.syrizo.scrm.material.service;

import com.syrizo.scrm.applet.dto.req.AddFriendConfigReq;
import com.syrizo.scrm.applet.dto.resp.AddFriendConfigResp;
import com.syrizo.scrm.material.dto.req.MaterialBaseReq;
import com.syrizo.scrm.material.dto.req.SpreadCodeAddReq;
import com.syrizo.scrm.material.dto.req.SpreadCodeDetailReq;
import com.syrizo.scrm.material.dto.req.SpreadCodeLinkReq;
import com.syrizo.scrm.material.dto.req.SpreadCodeListReq;
import com.syrizo.scrm.material.dto.req.SpreadCodeModReq;
import com.syrizo.scrm.material.dto.resp.ChannelSpreadCodeResp;
import com.syrizo.scrm.material.dto.resp.SpreadCodeDetailResp;
import com.syrizo.scrm.material.dto.resp.StaffSpreadCodeResp;

import java.util.List;

/**
 * 渠道活码
 *
 */
public interface SpreadCodeService {
    /**
     * 渠道活码列表
     */
    List<ChannelSpreadCodeResp> channelCodeList(MaterialBaseReq req);

    /**
     * 活码新增
     */
    void add(SpreadCodeAddReq req);

    /**
     * 活码详情
     */
    List<SpreadCodeDetailResp> channelCodeDetail(SpreadCodeDetailReq req);

    /**
     * 活码修改
     */
    void channelCodeMod(List<SpreadCodeModReq> req);

    /**
     * 成员二维码列表
     */
    List<StaffSpreadCodeResp> staffQrcodeList(SpreadCodeListReq req);

    /**
     * 获取加微页链接
     */
    String getLink(SpreadCodeLinkReq req);

    /**
     * 加好友配置
     */
    void addFriendConfig(AddFriendConfigReq req);

    /**
     * 加好友配置详情
     */
    AddFriendConfigResp addFriendConfigDetail(AddFriendConfigReq req);
}
