package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkUserMapper extends Mapper<WeworkUser> {
    WeworkUser queryWeworkUserByNum(@Param("num") String num);
    WeworkUser queryWeworkUserByDigitId(@Param("weworkDigitId") String weworkDigitId);
    List<WeworkUser> queryInfoListByNums(@Param("nums") Collection<String> nums);
    String getNumByCorpIdAndWeworkUserId(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId);
    /** weworkUserId -> num */
    @MapF2F
    Map<String, String> queryUserNumIdMap(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** weworkUserId -> num */
    @MapF2F
    Map<String, String> selectWeworkUserIdAndNumByWeworkUserIds(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** num -> name */
    @MapF2F
    Map<String, String> queryWeworkUserNameMapByNums(@Param("corpId") String corpId, @Param("nums") Collection<String> nums);
    List<String> selectPositionsByCorpId(@Param("corpId") String corpId);
}
