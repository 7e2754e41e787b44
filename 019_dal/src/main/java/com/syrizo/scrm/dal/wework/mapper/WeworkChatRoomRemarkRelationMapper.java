/*
 * Declares MyBatis statements for links between group rooms and remark ids. It reads rooms by
 * remark ids and a room's remarks as rows, as a Map or as an id set, deletes all or some of a
 * room's links, and inserts links in bulk.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRemarkRelation;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkChatRoomRemarkRelationMapper extends Mapper<WeworkChatRoomRemarkRelation> {
    /**
     * Returns room ids as a Set, so a room linked to two of the given remark ids appears once.
     */
    Set<String> selectRoomIdsByRemarkIds(@Param("remarkIds") Collection<Long> remarkIds);

    /** 群的备注关联，带备注名 */
    List<WeworkChatRoomRemarkRelation> selectByCorpIdAndRoomIds(@Param("corpId") String corpId, @Param("roomIds") Collection<String> roomIds);

    /** 备注id -> 备注名 */
    @MapF2F
    Map<Long, String> selectRoomRemarkByCorpIdAndRoomId(@Param("corpId") String corpId, @Param("weworkRoomId") String weworkRoomId);

    Set<Long> selectRemarkIdByCorpIdAndRoomId(@Param("corpId") String corpId, @Param("weworkRoomId") String weworkRoomId);

    int delRelationByCorpIdAndRoomId(@Param("corpId") String corpId, @Param("weworkRoomId") String weworkRoomId);

    /**
     * Deletes only the listed remarkIds for one room. delRelationByCorpIdAndRoomId takes no ids
     * and covers every link of the room.
     */
    int delByCorpIdRoomIdAndRemarkIds(@Param("corpId") String corpId, @Param("weworkRoomId") String weworkRoomId,
            @Param("remarkIds") Collection<Long> remarkIds);

    int batchInsert(@Param("list") Collection<WeworkChatRoomRemarkRelation> list);
}
