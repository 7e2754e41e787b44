package com.syrizo.scrm.system.service;

import java.util.List;

/**
 * 渠道管理
 */
public interface ChannelService {

    /**
     * 渠道编号 -> 渠道 id（未删除的渠道）；返回的列表可以改动，没有时为空列表
     */
    List<Long> getChannelIdByNum(List<String> channelNums);
}
