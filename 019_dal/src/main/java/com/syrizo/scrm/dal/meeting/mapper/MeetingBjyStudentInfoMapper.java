package com.syrizo.scrm.dal.meeting.mapper;

import java.util.List;
import org.apache.ibatis.annotations.Param;
import com.syrizo.scrm.dal.meeting.entity.MeetingBjyStudentInfo;
import tk.mybatis.mapper.common.Mapper;

public interface MeetingBjyStudentInfoMapper extends Mapper<MeetingBjyStudentInfo> {

    int mobileIsExist(@Param("roomId") String roomId, @Param("bizId") Long bizId, @Param("mobile") String mobile);

    int queryExistMobileCount(@Param("bizId") Long bizId, @Param("roomId") String roomId, @Param("mobiles") List<String> mobiles);
}
