/*
 * Data access for per-staff promotion codes under a material's channels. Most reads scope rows by
 * bizId, materialId and a collection of spread channel ids. Others resolve a staff member's code
 * num, channel num or code image from userNum and a channel num. Writes act on id collections or
 * on a material's channel set, and they take updateBy and updateTime from the caller.
 */
package com.syrizo.scrm.dal.applet.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.applet.dto.SpreadChannelStaffQuery;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannelStaff;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletSpreadChannelStaffMapper extends Mapper<AppletSpreadChannelStaff> {
    /**
     * Counts rows under the same bizId, materialId and spreadChannelIds filters as
     * selectListByParams, without its limit.
     */
    int selectCountByMaterialIdAndSpreadChannelIds(@Param("bizId") Long bizId, @Param("materialId") Long materialId,
                                                   @Param("spreadChannelIds") Collection<Long> spreadChannelIds);

    /**
     * Same filters as the count above, plus a limit parameter passed through to the statement.
     */
    List<AppletSpreadChannelStaff> selectListByParams(@Param("bizId") Long bizId, @Param("materialId") Long materialId,
                                                      @Param("spreadChannelIds") Collection<Long> spreadChannelIds,
                                                      @Param("limit") Integer limit);

    int batchInsert(@Param("list") List<AppletSpreadChannelStaff> list);

    /**
     * Takes the same three filters as selectListByParams but has no limit parameter.
     */
    List<AppletSpreadChannelStaff> queryByMaterialIdAndSpreadChannelId(@Param("bizId") Long bizId, @Param("materialId") Long materialId,
                                                                       @Param("spreadChannelIds") Collection<Long> spreadChannelIds);

    /**
     * Page listing driven by a query object; selectCountByQuery with the same
     * SpreadChannelStaffQuery gives the total.
     */
    List<AppletSpreadChannelStaff> selectListByQuery(SpreadChannelStaffQuery query);

    int selectCountByQuery(SpreadChannelStaffQuery query);

    /** 员工在某渠道（渠道num）推广的资料id */
    Set<Long> selectMaterialIdsByParams(@Param("bizId") Long bizId, @Param("channelNum") String channelNum, @Param("userNum") String userNum);

    /** 员工在资料某渠道（渠道num）下的员工推广码num */
    String selectOneNum(@Param("userNum") String userNum, @Param("materialId") Long materialId, @Param("channelNum") String channelNum);

    /** 员工在资料下的推广码：渠道num -> 推广码图片 */
    @MapF2F
    Map<String, String> selectByMaterialIdAndUserNum(@Param("materialId") Long materialId, @Param("userNum") String userNum);

    /** 员工推广码所属的渠道num */
    String queryChannelNumByNum(@Param("num") String num);

    /**
     * Mirrors AppletSpreadChannelMapper.updateQrcodeUrlByNum for staff-level codes.
     */
    int updateQrcodeUrlByNum(@Param("qrcodeUrl") String qrcodeUrl, @Param("num") String num);

    /**
     * Writes a single deptId across the whole ids collection, with the caller's updateBy and
     * updateTime.
     */
    int updateDeptIdByIds(@Param("updateBy") Long updateBy, @Param("updateTime") Date updateTime, @Param("deptId") String deptId,
                          @Param("ids") Collection<Long> ids);

    int logicDelByIds(@Param("updateBy") Long updateBy, @Param("updateTime") Date updateTime, @Param("ids") Collection<Long> ids);

    /**
     * Scopes removal by material and spread channel ids, rather than by row ids as logicDelByIds
     * does.
     */
    int logicDelByMaterialIdAndSpreadChannelIds(@Param("updateBy") Long updateBy, @Param("updateTime") Date updateTime,
                                                @Param("bizId") Long bizId, @Param("materialId") Long materialId,
                                                @Param("spreadChannelIds") Collection<Long> spreadChannelIds);

    /**
     * Looks up by a list of userIds within the merchant; no material is passed.
     */
    List<AppletSpreadChannelStaff> queryByUserIds(@Param("bizId") Long bizId, @Param("userIds") List<String> userIds);
}
