/*
 * Declares operations that add descriptions for WeCom contacts, link contact and chat-room records
 * to VIP records, and produce a digit-string id for a chat room; only signatures are given here.
 */
package cn.mirevo.scrm.vip.service;

import com.syrizo.scrm.dal.vip.entity.VipWeworkContact;
import com.syrizo.scrm.dal.vip.entity.VipWeworkReportChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;

public interface IdTranslateService {
    /**
     * The corp id is a String here, while matchChatRoomDigitId takes it as a Long.
     */
    void addDescription(String corpId, String externalUserId, String toId);

    /**
     * Overload taking a contact relation entity instead of separate ids.
     */
    void addDescription(WeworkContactRelation weworkContactRelation);

    /**
     * 寻找该好友对应的外部联系人，写入记录到vip联系人中
     * @param vipWeworkContact vip联系人
     */
    void matchVipContact(VipWeworkContact vipWeworkContact);

    /**
     * 通过微信群聊id，添加手机号生成一个大数字Id
     */
    String matchChatRoomDigitId(Long corpId, String chatRoomId, String phone);

    /**
     * 通过微信群聊生成一个大数字Id
     */
    String matchChatRoomDigitId(WeworkChatRoom chatRoom);

    /**
     * Returns nothing, like matchVipContact.
     */
    void matchVipChatRoom(VipWeworkReportChatRoom vipWeworkReportChatRoom);
}
