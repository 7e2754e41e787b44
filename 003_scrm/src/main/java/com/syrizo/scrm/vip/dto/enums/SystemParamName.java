/*
 * Defines the fixed set of system parameters for friend adding, friend deleting, group sending,
 * room creation, rest periods, auto-reply and welcome timing, each pairing a camelCase lookup key
 * with a Chinese description. Three static caches built from all constants let callers resolve a
 * key string to its description or its constant, or test whether the key is known. Lookups use the
 * key string, not the constant's name, so getType("minAddFriendsInterval") finds
 * MIN_ADD_FRIENDS_INTERVAL while getType("MIN_ADD_FRIENDS_INTERVAL") does not.
 */
package com.syrizo.scrm.vip.dto.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum SystemParamName {

    MIN_ADD_FRIENDS_INTERVAL("minAddFriendsInterval", "主动添加好友时间间隔下限"),
    MAX_ADD_FRIENDS_INTERVAL("maxAddFriendsInterval", "主动添加好友时间间隔上限"),
    EVERY_DAY_ADD_FRIENDS_UPPER_LIMIT("everyDayAddFriendsUpperLimit", "每日主动添加好友上限"),
    MIN_DEL_FRIENDS_INTERVAL("minDelFriendsInterval", "最小删除好友间隔"),
    MAX_DEL_FRIENDS_INTERVAL("maxDelFriendsInterval", "最大删除好友间隔"),
    EVERY_DAY_DEL_FRIENDS_UPPER_LIMIT("everyDayDelFriendsUpperLimit", "每日删除好友上限"),
    MIN_PASSIVE_ADD_FRIENDS_INTERVAL("minPassiveAddFriendsInterval", "被动添加好友时间间隔下限"),
    MAX_PASSIVE_ADD_FRIENDS_INTERVAL("maxPassiveAddFriendsInterval", "被动添加好友时间间隔上限"),
    EVERYDAY_PASSIVE_ADD_FRIENDS_UPPER_LIMIT("everydayPassiveAddFriendsUpperLimit", "每日被动添加好友上限"),
    EVERYDAY_GROUP_SEND_ROOM_NUM_UPPER_LIMIT("everydayGroupSendRoomNumUpperLimit", "每日每成员群发客户群次数上限"),
    EVERYDAY_GROUP_SEND_WEWORK_NUM_UPPER_LIMIT("everydayGroupSendWeworkNumUpperLimit", "每日每成员群发客户次数上限"),
    MIN_GROUP_SEND_MESSAGE_INTERVAL("minGroupSendMessageInterval", "每条消息发送时间间隔下限"),
    MAX_GROUP_SEND_MESSAGE_INTERVAL("maxGroupSendMessageInterval", "每条消息发送时间间隔上限"),

    EVERYDAY_CREATE_ROOM_NUM_UPPER_LIMIT("everydayCreateRoomNumUpperLimit", "每日每成员自动建群数量上限"),
    MIN_CREATE_ROOM_INTERVAL("minCreateRoomInterval", "建群时间间隔下限"),
    MAX_CREATE_ROOM_INTERVAL("maxCreateRoomInterval", "建群时间间隔上限"),

    SYSTEM_REST_ENABLED("systemRestEnabled", "系统休眠开启"),
    MIN_SYSTEM_REST_TIME("minSystemRestTime", "系统休眠时间下限"),
    MAX_SYSTEM_REST_TIME("maxSystemRestTime", "系统休眠时间上限"),

    FRIEND_REPLY_DEDUPLICATE_ENABLED("friendReplyDeduplicateEnabled", "私聊自动回复消息去重开关"),

    FRIEND_REPLY_DEDUPLICATE_TIME("friendReplyDeduplicateTime", "私聊自动回复消息去重时间间隔"),

    FRIEND_MULTIPLE_KEYWORD_STRATEGY("friendMultipleKeywordStrategy", "私聊多关键词回复策略"),

    FRIEND_REPLY_CONTAINS_QUESTION("friendReplyContainsQuestion", "私聊自动回复是否需要包含问题"),

    GROUP_REPLY_DEDUPLICATE_ENABLED("groupReplyDeduplicateEnabled", "群聊自动回复消息去重开关"),

    GROUP_REPLY_DEDUPLICATE_TIME("groupReplyDeduplicateTime", "群聊自动回复消息去重时间间隔"),

    GROUP_MULTIPLE_KEYWORD_STRATEGY("groupMultipleKeywordStrategy", "群聊多关键词回复策略"),

    GROUP_REPLY_CONTAINS_QUESTION("groupReplyContainsQuestion", "自动回复是否需要包含问题"),

    GROUP_REPLY_NEED_AT_ROBOT("groupReplyNeedAtRobot", "自动回复需要@机器人"),

    GROUP_REPLY_SHOULD_AT_MEMBER("groupReplyShouldAtMember", "自动回复需要@提问者"),

    MIN_FRIEND_WELCOME_INTERVAL("minFriendWelcomeInterval", "加好友回复时间间隔下限"),

    MAX_FRIEND_WELCOME_INTERVAL("maxFriendWelcomeInterval", "加好友回复时间间隔下限"),

    MIN_CHAT_ROOM_WELCOME_INTERVAL("minChatRoomWelcomeInterval", "入群欢迎间隔下限"),

    MAX_CHAT_ROOM_WELCOME_INTERVAL("maxChatRoomWelcomeInterval", "入群欢迎间隔上限"),

    CHAT_ROOM_WELCOME_INTERVAL_NUM("chatRoomWelcomeIntervalNum", "入群欢迎人数间隔"),

    SOP_USER_EFFECTIVE_POLICY("sopUserEffectivePolicy", "营销SOP员工在哪个营销SOP中生效策略"),

    MEETING_LIVE_DELIVERY_AUTH_MODE("meetingLiveDeliveryAuthMode", "直播带货授权模式"),

    MEETING_LIVE_DELIVERY_APPLET_URL_TYPE("meetingLiveDeliveryAppletUrlType", "直播带货小程序授权小程序链接类型"),
    ;

    /**
     * The key is the string every lookup below matches on, so it must be unique across constants.
     */
    String key;
    String desc;

    /**
     * Enum static fields initialize after all constants exist, so values() is complete here; a
     * duplicate key would make toMap throw IllegalStateException and fail class loading.
     */
    private static final Map<String, String> DESC_CACHE = Arrays.stream(values())
            .collect(Collectors.toMap(SystemParamName::getKey, SystemParamName::getDesc));

    private static final Set<String> NAME_CACHE = Arrays.stream(values())
            .map(SystemParamName::getKey)
            .collect(Collectors.toSet());

    /**
     * Maps each key to its constant for getType; it is built from the same values() as the other
     * two caches, so it covers exactly the same keys.
     */
    private static final Map<String, SystemParamName> CACHE = Arrays.stream(values())
            .collect(Collectors.toMap(SystemParamName::getKey, Function.identity()));

    SystemParamName(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public String getKey() {
        return key;
    }
    public String getDesc() {
        return desc;
    }

    /**
     * An unknown key yields an empty string instead of null, so the result can be displayed or
     * concatenated without a null check.
     */
    public static String desc(String type) {
        return DESC_CACHE.getOrDefault(type, "");
    }

    /**
     * Returns null for an unknown key, unlike desc, so callers should check contain first or
     * handle null.
     */
    public static SystemParamName getType(String type) {
        return CACHE.get(type);
    }

    /**
     * Gives the same answer as getType(type) != null, but reads it from a separate key set.
     */
    public static boolean contain(String type) {
        return NAME_CACHE.contains(type);
    }
}
