/*
 * Data access for per-user records of a marketing material, keyed by openId or unionId within a
 * merchant. Update statements advance a record in place as the user browses, authorizes a phone
 * number, and adds or deletes a WeCom contact. Other statements aggregate these records into
 * per-material, per-staff and per-channel counts for statistics pages. Each paged list query has a
 * count twin that takes the same query object, and the map-returning statistics carry the
 * project's MapF2F annotation.
 */
package com.syrizo.scrm.dal.applet.mapper;

import java.util.Date;
import com.syrizo.scrm.dal.applet.dto.ChannelStaticQuery;
import com.syrizo.scrm.dal.applet.dto.StaffStaticQuery;
import com.syrizo.scrm.dal.applet.dto.AppletStaticQuery;
import java.util.List;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialUserInfo;

import java.util.Collection;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletMarketingMaterialUserInfoMapper extends Mapper<AppletMarketingMaterialUserInfo> {

    /** 用户在资料下最新的一条记录 */
    AppletMarketingMaterialUserInfo selectByMaterialNumAndOpenId(@Param("bizId") Long bizId, @Param("materialNum") String materialNum,
                                                                 @Param("openId") String openId);

    /** 用户在资料下最早分配过企微成员二维码的记录，没有时为 null */
    AppletMarketingMaterialUserInfo selectAllocByMaterialNumAndOpenId(@Param("bizId") Long bizId, @Param("materialNum") String materialNum,
                                                                      @Param("openId") String openId);

    /** 该 unionId 的记录置为已加好友 */
    int updateToAddFriendByUnionId(@Param("unionId") String unionId);

    /** 员工推广的资料：资料num -> 扫码人数 */
    @MapF2F
    Map<String, Integer> selectScanCountByMaterialNums(@Param("bizId") Long bizId, @Param("userNum") String userNum,
                                                       @Param("materialNums") Collection<String> materialNums);

    /** 员工推广的资料：资料num -> 加企微好友人数 */
    @MapF2F
    Map<String, Integer> selectAddVCountByMaterialNums(@Param("bizId") Long bizId, @Param("userNum") String userNum,
                                                       @Param("materialNums") Collection<String> materialNums);

    /** 员工推广的资料：资料num -> 浏览人数 */
    @MapF2F
    Map<String, Integer> selectBrowsePersonCountByMaterialNums(@Param("bizId") Long bizId, @Param("userNum") String userNum,
                                                               @Param("materialNums") Collection<String> materialNums);

    /**
     * Page of user records for the statistics view; countUserListByCondition with the same
     * AppletStaticQuery supplies the total.
     */
    List<AppletMarketingMaterialUserInfo> queryUserListByCondition(AppletStaticQuery query);

    int countUserListByCondition(AppletStaticQuery query);

    /** 一页推广员工 userId */
    List<String> queryStaffListByCondition(StaffStaticQuery query);

    /**
     * Total for queryStaffListByCondition; pass the same StaffStaticQuery so the count matches the
     * page.
     */
    int countStaffListByCondition(StaffStaticQuery query);

    /** 推广员工 userId -> 人数 */
    @MapF2F
    Map<String, Integer> countUserByStaff(StaffStaticQuery query);

    /** 一页渠道 id */
    List<String> queryChannelListByCondition(ChannelStaticQuery query);

    /**
     * Total for queryChannelListByCondition with the same ChannelStaticQuery.
     */
    int countChannelListByCondition(ChannelStaticQuery query);

    /** 渠道 id -> 人数 */
    @MapF2F
    Map<String, Integer> countUserByChannel(ChannelStaticQuery query);

    /** 资料num -> 浏览次数 */
    @MapF2F
    Map<String, Integer> countBrowseCountMaterialIds(AppletStaticQuery query);

    /** 资料num -> 人数 */
    @MapF2F
    Map<String, Integer> countUserByMaterialIds(AppletStaticQuery query);

    /**
     * Lookup by the record's own num, still qualified by bizId.
     */
    AppletMarketingMaterialUserInfo queryByNum(@Param("bizId") Long bizId, @Param("num") String num);

    /** 用户浏览了资料 */
    int updateBrowseByOpenId(@Param("bizId") Long bizId, @Param("materialNum") String materialNum, @Param("openId") String openId);

    /** 用户已授权手机号 */
    int updateLatestAuthStatusByMaterialNum(@Param("bizId") Long bizId, @Param("materialNum") String materialNum,
                                            @Param("openId") String openId);

    /**
     * Per-material variant of updateToAddFriendByUnionId: it takes openId and materialNum within
     * bizId instead of a bare unionId.
     */
    int updateToAddFriendByOpenId(@Param("bizId") Long bizId, @Param("openId") String openId, @Param("materialNum") String materialNum);

    /**
     * The ids collection holds the identifiers named by the method, passed with deletedTime and
     * the member's weworkUserNum; the int is the affected row count.
     */
    int updateToDelFriendByUnionIds(@Param("bizId") Long bizId, @Param("deletedTime") Date deletedTime, @Param("ids") Collection<String> ids, @Param("weworkUserNum") String weworkUserNum);

    /**
     * Same parameters as updateToDelFriendByUnionIds, but ids holds openIds, so a caller picks the
     * statement that matches the identifier it has.
     */
    int updateToDelFriendByOpenIds(@Param("bizId") Long bizId, @Param("deletedTime") Date deletedTime, @Param("ids") Collection<String> ids, @Param("weworkUserNum") String weworkUserNum);
}
