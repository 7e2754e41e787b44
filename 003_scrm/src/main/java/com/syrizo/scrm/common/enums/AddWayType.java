/*
 * Maps the integer codes for how a contact was added to constants with Chinese descriptions. The
 * codes run from 0 to 16 and then jump to 201 and 202. At class load, a read-only map keyed by
 * getValue is built from values(), and getType uses it to turn a code back into its constant.
 */
package com.syrizo.scrm.common.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum  AddWayType {
    UNKNOWN( 0, "未知来源"),
    QRCODE(1, "扫描二维码"),
    USER_MOBILE(2, "搜索手机号"),
    SHARE_CARD(3, "名片分享"),
    CHAT_ROOM(4, "群聊"),
    MOBILE_CONTACTS(5, "手机通讯录"),
    WECHAT_CONTACTS(6, "微信联系人"),
    WECHAT_REQUEST(7, "来自微信的添加好友申请 "),
    THIRD_CUSTOMER(8, "安装第三方应用时自动添加的客服人员"),
    EMAIL(9, "搜索邮箱"),
    VIDEO(10, "视频号添加"),
    SCHEDULE(11, "通过日程参与人添加"),
    MEETING(12, "通过会议参与人添加"),
    ADD_FRIEND_QYWX(13, "添加微信好友对应的企业微信"),
    SMART_HARDWARE(14, "通过智慧硬件专属客服添加"),
    CUSTOMER_SERVICE(15, "通过上门服务客服添加"),
    ACQUISITION(16, "通过获客链接添加"),
    INSIDE_SHARE(201, "内部成员共享"),
    ADMIN_ALLOCATION(202, "管理员/负责人分配")
    ;

    private final int value;

    private final String desc;

    AddWayType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Collectors.toMap throws IllegalStateException if two constants share a code, which would
     * fail class initialization, so every code must stay unique.
     */
    private static final Map<Integer, AddWayType> MAP =
            ImmutableMap.copyOf(Arrays.stream(AddWayType.values()).collect(Collectors.toMap(AddWayType::getValue,Function.identity())));

    /**
     * Returns null for a code that has no constant: 3 gives SHARE_CARD, while 17 or 200 give null
     * because the codes jump from 16 to 201.
     */
    public static AddWayType getType(Integer value){
      return   MAP.get(value);
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
