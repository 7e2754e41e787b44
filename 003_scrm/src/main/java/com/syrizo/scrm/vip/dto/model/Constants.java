/*
 * Shared constants for the messaging model: one fixed contact ID to exclude, a chat-room member
 * cap, and integer codes for contact kinds, conversation kinds and message content types. The
 * class only declares values, plus a single membership check.
 */
package com.syrizo.scrm.vip.dto.model;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public final class Constants {

    private Constants() {
    }

    /**
     * 过滤腾讯官方微信
     */
    public static final Set<String> FILTER_OFFICIAL_WEWORK = ImmutableSet.of("1688852792312821");

    /**
     * True when the ID is absent from FILTER_OFFICIAL_WEWORK. Callers keep a contact only when
     * this returns true, so adding an ID to the set drops it everywhere this check is used.
     */
    public static boolean notOfficialWework(String contactId) {
        return !FILTER_OFFICIAL_WEWORK.contains(contactId);
    }

    /**
     * Only a declared limit. Nothing in this class enforces it.
     */
    public static final int CHAT_ROOM_MAX_MEMBER_COUNT = 500;

    /**
     * Contact kinds run from 0 to 7 with no gaps, so each value maps to exactly one kind.
     */
    public static final int CONTACT_TYPE_UNKNOWN = 0;
    public static final int CONTACT_TYPE_YES = 1;
    public static final int CONTACT_TYPE_NO = 2;
    public static final int CONTACT_TYPE_WX = 3;
    public static final int CONTACT_TYPE_MAYBE_WX = 4;
    public static final int CONTACT_TYPE_VIP = 5;
    public static final int CONTACT_TYPE_COMMUNITY = 6;
    public static final int CONTACT_TYPE_CORPGROUP = 7;
    /**
     * CONV_TYPE_GROUP and EXTERNAL_CONVERSATION are both 1, so a stored value only makes sense
     * once you know which of the two code sets its field uses.
     */
    public static final int CONV_TYPE_CONTACT = 0;
    public static final int CONV_TYPE_GROUP = 1;
    public static final int EXTERNAL_CONVERSATION = 1;
    public static final int INTERNAL_CONVERSATION = 2;

    /**
     * Several content categories own more than one code, and each name's suffix repeats its value.
     * A category check must test every code listed under it; video, for example, means 5, 17, 23
     * or 103.
     */
    public static final int CONTENT_TYPE_RICH_TEXT_0 = 0;
    public static final int CONTENT_TYPE_RICH_TEXT_2 = 2;

    public static final int CONTENT_TYPE_IMAGE_7 = 7;
    public static final int CONTENT_TYPE_IMAGE_14 = 14;
    public static final int CONTENT_TYPE_IMAGE_101 = 101;

    public static final int CONTENT_TYPE_EMOTION_29 = 29;
    public static final int CONTENT_TYPE_EMOTION_104 = 104;

    public static final int CONTENT_TYPE_VOICE_9 = 9;
    public static final int CONTENT_TYPE_VOICE_16 = 16;

    public static final int CONTENT_TYPE_VIDEO_5 = 5;
    public static final int CONTENT_TYPE_VIDEO_17 = 17;
    public static final int CONTENT_TYPE_VIDEO_23 = 23;
    public static final int CONTENT_TYPE_VIDEO_103 = 103;

    // 个人名片
    public static final int CONTENT_TYPE_PERSONAL_CARD_41 = 41;
    // 客服名片
    public static final int CONTENT_TYPE_KF_CARD_148 = 148;

    public static final int CONTENT_TYPE_LINK_13 = 13;

    public static final int CONTENT_TYPE_FILE_8 = 8;
    public static final int CONTENT_TYPE_FILE_15 = 15;
    public static final int CONTENT_TYPE_FILE_102 = 102;

    public static final int CONTENT_TYPE_LOCATION_6 = 6;
    /**
     * Codes from 1001 upward describe chat-room events and control notices rather than user
     * content.
     */
    public static final int CONTENT_TYPE_CHANGE_ROOM_NAME_1001 = 1001;

    public static final int CONTENT_TYPE_ADD_ROOM_MEMBER_1002 = 1002;
    public static final int CONTENT_TYPE_DELETE_ROOM_MEMBER_1003 = 1003;

    public static final int CONTENT_TYPE_CREATE_ROOM_1006 = 1006;
    // 群解散
    public static final int COMMENT_ROOM_DISMISS_1023 = 1023;
    // 文字控制 如：微信不是你的联系人，暂时无法将成员加入群聊
    public static final int CONTENT_TYPE_TEXT_CONTROL_1011 = 1011;
    // 非文字控制 如：已成为群聊成员
    public static final int CONTENT_TYPE_TEXT_NOTIFY_1054 = 1054;

    /**
     * Unlike its neighbours, this one uses the CONTENT_ID prefix, though it sits in the same
     * 1000-plus range.
     */
    public static final int CONTENT_ID_SYSTEM_TIPS_1037 = 1037;
}
