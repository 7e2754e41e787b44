/*
 * Defines data access for students bound to rooms. tk.mybatis gives generic CRUD for
 * MeetingBjyStudentInfo, and the declared queries check mobiles per room, count students per room
 * and list them.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.apache.ibatis.annotations.Param;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.meeting.entity.MeetingBjyStudentInfo;
import tk.mybatis.mapper.common.Mapper;

public interface MeetingBjyStudentInfoMapper extends Mapper<MeetingBjyStudentInfo> {

    /**
     * Returns an int from the query, not a boolean, so callers test the number.
     */
    int mobileIsExist(@Param("roomId") String roomId, @Param("bizId") Long bizId, @Param("mobile") String mobile);

    /**
     * Counts how many of the given mobiles are already bound to the room in one query, instead of
     * calling mobileIsExist once per number.
     */
    int queryExistMobileCount(@Param("bizId") Long bizId, @Param("roomId") String roomId, @Param("mobiles") List<String> mobiles);

    /** 房间号 -> 绑定的学员数 */
    @MapF2F
    Map<String, Integer> queryCount(@Param("roomIds") Collection<String> roomIds, @Param("bizId") Long bizId);

    /** 房间绑定的学员 */
    List<MeetingBjyStudentInfo> queryStudentList(@Param("roomId") String roomId, @Param("bizId") Long bizId);

    /** 已在百家云建过学员用户的手机号(每个手机号一行) */
    List<MeetingBjyStudentInfo> queryAllMobiles();
}
