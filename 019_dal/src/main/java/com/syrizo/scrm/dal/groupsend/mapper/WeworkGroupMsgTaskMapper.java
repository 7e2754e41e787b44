package com.syrizo.scrm.dal.groupsend.mapper;

import org.apache.ibatis.annotations.Param;

/** The WeChat Work group message tasks (wework_group_msg_task). */
public interface WeworkGroupMsgTaskMapper {

    /** Moves a corp's rows from a member's old userid to the new one. */
    int updateWeworkUserId(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId, @Param("newUserId") String newUserId);
}
