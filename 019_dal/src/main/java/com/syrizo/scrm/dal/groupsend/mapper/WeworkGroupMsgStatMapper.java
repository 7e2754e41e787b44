package com.syrizo.scrm.dal.groupsend.mapper;

import java.util.Collection;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

/**
 * 企业微信群发的接收统计，由群发结果（wework_group_msg_result）算出
 */
public interface WeworkGroupMsgStatMapper {

    /**
     * 这些客户中本月（month 为 yyyyMM）已收满企业微信每月群发条数（4 条）的客户 id
     */
    Set<String> queryOverQuotaContactIds(@Param("corpId") String corpId, @Param("month") String month,
                                         @Param("contactIds") Collection<String> contactIds);
}
