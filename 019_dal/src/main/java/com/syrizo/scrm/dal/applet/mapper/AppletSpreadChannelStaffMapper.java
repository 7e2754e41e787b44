package com.syrizo.scrm.dal.applet.mapper;

import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannelStaff;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletSpreadChannelStaffMapper extends Mapper<AppletSpreadChannelStaff> {
    int selectCountByMaterialIdAndSpreadChannelIds(@Param("bizId") Long bizId, @Param("materialId") Long materialId,
                                                   @Param("spreadChannelIds") Collection<Long> spreadChannelIds);

    List<AppletSpreadChannelStaff> selectListByParams(@Param("bizId") Long bizId, @Param("materialId") Long materialId,
                                                      @Param("spreadChannelIds") Collection<Long> spreadChannelIds,
                                                      @Param("limit") Integer limit);
}
