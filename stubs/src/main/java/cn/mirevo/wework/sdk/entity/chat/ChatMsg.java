/* Stand-in for the WeChat Work SDK (outside code): one archived chat message, read from WeChat's chat-archive JSON (msgid, roomid, msgtime, msgtype) and stored in camel case. */
package cn.mirevo.wework.sdk.entity.chat;

import com.fasterxml.jackson.annotation.JsonAlias;
import java.io.Serializable;
import cn.mirevo.wework.sdk.entity.chat.msg.Card;
import cn.mirevo.wework.sdk.entity.chat.msg.Emotion;
import cn.mirevo.wework.sdk.entity.chat.msg.File;
import cn.mirevo.wework.sdk.entity.chat.msg.Image;
import cn.mirevo.wework.sdk.entity.chat.msg.MeetingVoiceCall;
import cn.mirevo.wework.sdk.entity.chat.msg.Revoke;
import cn.mirevo.wework.sdk.entity.chat.msg.Text;
import cn.mirevo.wework.sdk.entity.chat.msg.Video;
import cn.mirevo.wework.sdk.entity.chat.msg.Voice;
import java.util.List;
import lombok.Data;

@Data
public class ChatMsg implements Serializable {
    @JsonAlias("msgid")
    private String msgId;
    private String action;
    private String from;
    private List<String> tolist;
    @JsonAlias("roomid")
    private String roomId;
    @JsonAlias("msgtime")
    private Long msgTime;
    @JsonAlias("msgtype")
    private String msgType;
    private Long seq;
    private String corpId;
    private Long bizId;
    private Long updateTime;
    private Integer talkerType;
    private Boolean externalContact;
    private String conversationId;
    /** The red packet of a red-packet message. */
    @JsonAlias("redpacket")
    private RedPacket redPacket;
    /** The sender's id as the program stores members (encrypted), when the archive gave the plain one. */
    private String encryptFormId;
    /** The receiver's id as the program stores members (encrypted). */
    private String encryptToId;
    /** The corp's id as the program stores it (encrypted). */
    private String encryptCorpId;
    /** Whether the message was revoked later. */
    private Boolean isRevoked;
    private Text text;
    private Image image;
    private Revoke revoke;
    private Voice voice;
    private Video video;
    private Card card;
    private Emotion emotion;
    private File file;
    @JsonAlias("meeting_voice_call")
    private MeetingVoiceCall meetingVoiceCall;

    /** The message's conversation: its chat room, else its sender and first receiver. */
    public static String getConversationId(ChatMsg msg) {
        String to = msg.getTolist() == null || msg.getTolist().isEmpty() ? null : msg.getTolist().get(0);
        return getConversationId(msg.getRoomId(), msg.getFrom(), to);
    }

    /** The talker type (TalkerType's value) of a conversation: a chat room's id (wr...) is its own conversation id. */
    public static int getTalkerTypeByConversationId(String conversationId) {
        return conversationId != null && conversationId.startsWith("wr") ? 2 : 1;
    }

    /** A chat room's id is its conversation id; two people's is both ids, in order, joined by "$$". */
    public static String getConversationId(String roomId, String userA, String userB) {
        if (roomId != null && !roomId.isEmpty()) {
            return roomId;
        }
        String a = userA == null ? "" : userA;
        String b = userB == null ? "" : userB;
        return a.compareTo(b) <= 0 ? a + "$$" + b : b + "$$" + a;
    }
}
