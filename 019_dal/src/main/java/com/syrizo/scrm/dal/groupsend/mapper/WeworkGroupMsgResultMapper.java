package com.syrizo.scrm.dal.groupsend.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.groupsend.entity.WeworkGroupMsgResult;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/** The WeChat Work group message results (wework_group_msg_result). */
public interface WeworkGroupMsgResultMapper {

    /** Moves a corp's rows from a member's old userid to the new one. */
    int updateWeworkUserId(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId, @Param("newUserId") String newUserId);

    /** 这些 msgid 的发送结果 */
    List<WeworkGroupMsgResult> queryByMsgIds(@Param("msgIds") Collection<String> msgIds);

    /** 这些 msgid 下这些成员发出的、结果状态在 statuses 中的客户群数 */
    int selectCountByMsgIdsAndStatus(@Param("corpId") String corpId, @Param("msgIds") Collection<String> msgIds,
                                     @Param("weworkUserIds") Collection<String> weworkUserIds,
                                     @Param("statuses") Collection<Integer> statuses);

    /**
     * 这些 msgid 下这些成员已发到的客户群，每群一行（带最后发送时间）；weworkRoomIds 不为 null 时只取其中的群，
     * 按 pageDto 分页
     */
    List<WeworkGroupMsgResult> queryTaskSendListByParams(@Param("corpId") String corpId, @Param("msgIds") Collection<String> msgIds,
                                                         @Param("weworkUserIds") Collection<String> weworkUserIds,
                                                         @Param("weworkRoomIds") Collection<String> weworkRoomIds,
                                                         @Param("pageDto") PageDto pageDto);

    /**
     * Count for queryTaskSendListByParams under the same filters, without pageDto. Since the list
     * gives one row per room, this must count rooms, not result rows, or the total will exceed
     * what the pages show. A null weworkRoomIds means no room limit here too.
     */
    int queryTaskSendCountByParams(@Param("corpId") String corpId, @Param("msgIds") Collection<String> msgIds,
                                   @Param("weworkUserIds") Collection<String> weworkUserIds,
                                   @Param("weworkRoomIds") Collection<String> weworkRoomIds);

    /** 成员 userid -> 这些 msgid 下他已发到的客户群数 */
    @MapF2F
    Map<String, Integer> queryOwnerSendCount(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds,
                                             @Param("msgIds") Collection<String> msgIds);
}
