/*
 * Reads and updates applet_contact_info for one merchant. It finds applet users by openId or
 * unionId and writes back their contact id, group status, phone, customer num, nickname and
 * avatar. Generic CRUD comes from tk.mybatis Mapper.
 */
package com.syrizo.scrm.dal.applet.mapper;

import java.util.Collection;
import java.util.List;
import com.syrizo.scrm.dal.applet.entity.AppletContactInfo;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletContactInfoMapper extends Mapper<AppletContactInfo> {

    /** 小程序用户对应的企微外部联系人id，没有时为 null */
    String getContactIdByOpenId(@Param("bizId") Long bizId, @Param("openId") String openId);

    /**
     * The update methods here return the affected row count, so 0 means no row matched.
     */
    int updateIntoGroupStatusByContactId(@Param("bizId") Long bizId, @Param("contactId") String contactId,
                                         @Param("intoGroupStatus") Integer intoGroupStatus);

    /** 已授权手机号的小程序用户，没有时为 null */
    AppletContactInfo checkPhoneByOpenId(@Param("bizId") Long bizId, @Param("openId") String openId);

    /**
     * Returns a single String; MyBatis throws if more than one row matches.
     */
    String getUnionIdByOpenId(@Param("bizId") Long bizId, @Param("openId") String openId);

    /**
     * This is the batch form of the openId lookups, and it returns a list rather than one row.
     */
    List<AppletContactInfo> queryByOpenIds(@Param("bizId") Long bizId, @Param("openIds") Collection<String> openIds);

    AppletContactInfo queryContactInfo(@Param("bizId") Long bizId, @Param("openId") String openId);

    int updateAvatarAndNicknameByUnionId(@Param("bizId") Long bizId, @Param("unionId") String unionId, @Param("avatar") String avatar,
                                         @Param("nickName") String nickName);

    int updateContactIdByUnionId(@Param("bizId") Long bizId, @Param("unionId") String unionId, @Param("contactId") String contactId);

    int updateContactInfo(@Param("bizId") Long bizId, @Param("openId") String openId, @Param("phone") String phone,
                          @Param("customerNum") String customerNum);

    int updateByUnionId(@Param("unionId") String unionId, @Param("contactId") String contactId, @Param("name") String name, @Param("avatar") String avatar);

    AppletContactInfo queryContactInfoByUnionId(@Param("bizId") Long bizId, @Param("unionId") String unionId);

    int updateByOpenId(@Param("bizId") Long bizId, @Param("openId") String openId, @Param("contactId") String contactId, @Param("name") String name, @Param("avatar") String avatar);
}
