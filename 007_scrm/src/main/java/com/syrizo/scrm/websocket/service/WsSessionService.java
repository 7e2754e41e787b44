package com.syrizo.scrm.websocket.service;

import com.syrizo.scrm.websocket.service.dto.AccountInfo;

import java.util.Collection;
import java.util.List;

/**
 * ws 通道上的 session 信息相关服务
 **/
public interface WsSessionService {

    /**
     * 根据wAccounts批量查询accountInfos
     *
     * @param wAccounts 微信号列表
     * @return accountInfos
     */
    List<AccountInfo> queryAccountInfos(List<String> wAccounts);

    /**
     * 查询某些用户下的在线微信号
     * @param regionIds 区域id
     * @return 在线用户
     */
    public List<String> getOnlineUserAccounts(Collection<Long> regionIds);

    /**
     * 查询的所有的在线微信号
     * @return 在线用户
     */
    public List<String> queryAllAccountInfos();
}
