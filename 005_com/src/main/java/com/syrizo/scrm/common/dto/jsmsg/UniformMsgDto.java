/*
 * Holds one outgoing message of any supported kind and turns it into the matching push or
 * conversation request. validate() resolves msgType through JsMsgType and checks only the payload
 * field that type uses. convert2BaseRequest() runs that check first, builds a request from
 * content, file or news, then addresses it using the receive type and target id.
 */
package com.syrizo.scrm.common.dto.jsmsg;

import cn.mirevo.link.common_dto.dto.BaseRequest;
import cn.mirevo.link.service.conversation.request.ConversationBaseDto;
import cn.mirevo.link.service.conversation.request.PublishNoticeReq;
import cn.mirevo.link.service.push.request.BaseSendReq;
import cn.mirevo.link.service.push.request.SendFileReq;
import cn.mirevo.link.service.push.request.SendImgReq;
import cn.mirevo.link.service.push.request.SendLinkCardReq;
import cn.mirevo.link.service.push.request.SendTextReq;
import cn.mirevo.link.service.push.request.SendVideoReq;
import cn.mirevo.link.service.push.request.SendVoiceReq;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.JsMsgType;
import com.syrizo.scrm.common.enums.ReceiveType;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

@Data
public class UniformMsgDto {
    /**
     * Each message type reads only some fields: text-like types use content, FILE, IMAGE, VIDEO
     * and VOICE use file, NEWS uses news, and MINI_PROGRAM uses miniprogram.
     */
    private String msgType;
    private String content;
    private FileDto file;
    private JsNewsDto news;
    private MiniProgramDto miniprogram;
    private Date expireTime;
    private String mediaId;
    private String quoteMsgRequestId;

    public UniformMsgDto() {
    }

    /**
     * Spring's copyProperties copies matching bean properties by reference, so the nested file,
     * news and miniprogram objects are shared with the source, not duplicated.
     */
    public UniformMsgDto(UniformMsgDto dto) {
        BeanUtils.copyProperties(dto, this);
    }

    public void validate() {
        JsMsgType jsMsgType = JsMsgType.get(this.msgType);
        // Throws IllegalArgumentException for a null or unrecognised msgType before the switch,
        // which would otherwise fail on a null enum.
        Preconditions.checkArgument(this.msgType != null && jsMsgType != null, "unknown msgType:" + this.msgType);
        switch (jsMsgType){

            case TEXT: case MEETING: case NOTICE: case FRIEND_FISSION_WORDS:
                Preconditions.checkArgument(StringUtils.isNotBlank(content), "content can not be null or empty");
                // getBytes() uses the platform default charset; under UTF-8 a Chinese character
                // takes 3 bytes, so about 1333 such characters reach the 4000-byte limit.
                Preconditions.checkArgument(content.getBytes().length <= 4000, "文本内容不能大于4000字节");
                break;
            case FILE: case IMAGE: case VIDEO:
                Preconditions.checkArgument(file != null, "file can not be null");
                file.validate();
                break;
            case VOICE:
                Preconditions.checkArgument(file != null, "file can not be null");
                // Voice files go through their own check, which matches the voice time and extra
                // URL that the conversion reads instead of the file URL.
                file.voiceValidate();
                break;
            case NEWS:
                Preconditions.checkArgument(news != null, "news can not be null");
                news.validate();
                break;
            case MINI_PROGRAM:
                Preconditions.checkArgument(miniprogram != null, "miniprogram can not be null");
                miniprogram.validate();
                break;
        }
    }

    /**
     * Validates the stored fields but picks the request class from the msgType argument, not the
     * field; that argument must resolve through JsMsgType.get, since switching on a null enum
     * throws NullPointerException.
     */
    public BaseRequest convert2BaseRequest(String msgType, Integer receiveType, String targetId){
        validate();
        Object o = null;
        JsMsgType messageType = JsMsgType.get(msgType);
        switch (messageType) {
            case TEXT: case MEETING: case FRIEND_FISSION_WORDS:
                SendTextReq temText = new SendTextReq();
                temText.setTextContent(this.content);
                o = temText;
                break;
            case NOTICE :
                PublishNoticeReq noticeReq = new PublishNoticeReq();
                noticeReq.setRoomNotice(this.content);
                o = noticeReq;
                break;
            case FILE:
                // 文件发送
                SendFileReq temFile = new SendFileReq();
                temFile.setFileUrl(this.file.getFileUrl());
                temFile.setTitle(this.file.getFileName());
                o = temFile;
                break;
            case IMAGE:
                SendImgReq temImg = new SendImgReq();
                temImg.setImgUrl(this.file.getFileUrl());
                o = temImg;
                break;
            case VIDEO:
                SendVideoReq temVideo = new SendVideoReq();
                temVideo.setVideoUrl(this.file.getFileUrl());
                o =  temVideo;
                break;
            case VOICE:
                SendVoiceReq temVoice = new SendVoiceReq();
                temVoice.setVoiceTime(file.getVoiceTime());
                temVoice.setVoiceUrl(file.getExtraUrl());
                o = temVoice;
                break;
            case NEWS:
                SendLinkCardReq temLink = new SendLinkCardReq();
                temLink.setIconUrl(this.news.getImgUrl());
                temLink.setUrl(this.news.getLink());
                temLink.setTitle(this.news.getTitle());
                temLink.setDesc(this.news.getDesc());
                o = temLink;
                break;
            // MINI_PROGRAM and any type without a case here leave o null, so the method returns
            // null.
            default:
                break;
        }

        if (o instanceof BaseSendReq) {
            BaseSendReq sendReq = (BaseSendReq) o;
            // A contact receiver gets send type 0; every other receive type gets 1.
            if (ReceiveType.CONTACT.getType() == receiveType) {
                sendReq.setType(0);
            } else {
                sendReq.setType(1);
            }
            sendReq.setTargetId(targetId);
        } else if (o instanceof ConversationBaseDto) {
            // A notice gets the chat room id only when it is sent to a chat room; for any other
            // receive type the target id is not applied.
            if (ReceiveType.CHATROOM.getType() == receiveType) {
                ConversationBaseDto conversationBaseDto = (ConversationBaseDto) o;
                conversationBaseDto.setChatRoomId(targetId);
            }
        }

        // The cast requires each request class built above to extend BaseRequest; a null o passes
        // through as null.
        return (BaseRequest) o;
    }

}
