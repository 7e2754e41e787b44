/* Stand-in for the WeChat Work SDK (outside code): chat-archive message types, valued as WeChat's msgtype. */
package cn.mirevo.wework.sdk.enums;

public enum ChatMsgType {
    TEXT("text"),
    IMAGE("image"),
    REVOKE("revoke"),
    AGREE("agree"),
    DISAGREE("disagree"),
    VOICE("voice"),
    VIDEO("video"),
    CARD("card"),
    LOCATION("location"),
    EMOTION("emotion"),
    FILE("file"),
    LINK("link"),
    WEAPP("weapp"),
    CHATRECORD("chatrecord"),
    TODO("todo"),
    VOTE("vote"),
    COLLECT("collect"),
    REDPACKET("redpacket"),
    MEETING("meeting"),
    DOCMSG("docmsg"),
    MARKDOWN("markdown"),
    NEWS("news"),
    CALENDAR("calendar"),
    MIXED("mixed"),
    MEETING_VOICE_CALL("meeting_voice_call"),
    VOIP_DOC_SHARE("voip_doc_share"),
    EXTERNAL_REDPACKET("external_redpacket"),
    SPHFEED("sphfeed"),
    VOIPTEXT("voiptext"),
    QYDISKFILE("qydiskfile"),
    /** A msgtype this list does not know. */
    UNKNOWN("");

    private final String value;

    ChatMsgType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type whose value is msgType, UNKNOWN when none is. */
    public static ChatMsgType getType(String msgType) {
        for (ChatMsgType type : values()) {
            if (type.value.equals(msgType)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
