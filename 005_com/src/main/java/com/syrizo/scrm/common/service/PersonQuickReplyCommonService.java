package com.syrizo.scrm.common.service;

/**
 * 个人快捷回复公共服务
 */
public interface PersonQuickReplyCommonService {

    /**
     * 添加默认
     */
    void initDefaultPersonQuickReply(Long groupId, String operator, Long group);
}
