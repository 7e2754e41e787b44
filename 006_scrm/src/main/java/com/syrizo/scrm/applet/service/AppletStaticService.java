package com.syrizo.scrm.applet.service;

import com.syrizo.scrm.applet.dto.req.AppletChannelListReq;
import com.syrizo.scrm.applet.dto.req.AppletCountReq;
import com.syrizo.scrm.applet.dto.req.AppletStaffListReq;
import com.syrizo.scrm.applet.dto.req.AppletUserListReq;
import com.syrizo.scrm.applet.dto.req.UserInGroupReq;
import com.syrizo.scrm.applet.dto.resp.AppletChannelListResp;
import com.syrizo.scrm.applet.dto.resp.AppletCountResp;
import com.syrizo.scrm.applet.dto.resp.AppletStaffListResp;
import com.syrizo.scrm.applet.dto.resp.AppletUserListResp;
import com.syrizo.scrm.applet.dto.resp.UserInGroupResp;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * Read side of the applet statistics: list queries and their exports share the same request types,
 * so an export takes the same filter as the list it mirrors. Export methods write straight into
 * the servlet response and return nothing.
 */
public interface AppletStaticService {
    /**
     * 用户数据列表
     * @param req param
     * @return AppletUserListResp list
     */
    List<AppletUserListResp> userList(AppletUserListReq req);
    /**
     * 客服数据列表
     * @param req param
     * @return AppletStaffListResp list
     */
    List<AppletStaffListResp> staffList(AppletStaffListReq req);
    /**
     * 渠道数据列表
     * @param req param
     * @return AppletChannelListResp list
     */
    List<AppletChannelListResp> channelList(AppletChannelListReq req);
    /**
     * 客户数据导出
     * @param response response
     * @param req request
     */
    void exportUserList(HttpServletResponse response, AppletUserListReq req);
    /**
     * 客服数据导出
     * @param response response
     * @param req req
     */
    void exportStaffList(HttpServletResponse response, AppletStaffListReq req);
    /**
     * 渠道数据导出
     * @param response response
     * @param req req
     */
    void exportChannelList(HttpServletResponse response, AppletChannelListReq req);
    /**
     * 群人数
     * @param req req
     * @return List
     */
    List<UserInGroupResp> userInGroupDetail(UserInGroupReq req);

    /**
     * 统计推广次数
     */
    AppletCountResp spreadStatistic(AppletCountReq req);

    /**
     * 批量根据素材ids 统计推广次数
     */
    Map<String,AppletCountResp> spreadStatisticByMaterialIds(Set<String> materialIds);
}
