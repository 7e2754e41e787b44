/*
 * Turns stored reply content into message lists and gives media messages a media id. getMsgList
 * parses the stored JSON string and falls back to one text message for content that is not JSON.
 * handleMsgMediaId then walks such a list and asks MaterialManagerService for media ids, writing
 * each one back into its message. The list is changed in place, so callers send the same objects
 * afterwards.
 */
package com.syrizo.scrm.reply.service;

import com.google.common.collect.Lists;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.jsmsg.MiniProgramDto;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.enums.JsMsgType;
import com.syrizo.scrm.material.service.MaterialManagerService;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReplyContentHandleService {

    private static final Logger log = LoggerFactory.getLogger(ReplyContentHandleService.class);

    @Autowired
    private MaterialManagerService materialManagerService;

    /**
     * Mutates each element of msgList in place and returns nothing. A null msgList or a null file
     * on a media message throws NullPointerException.
     */
    public void handleMsgMediaId(Long bizId, String corpId, List<UniformMsgDto> msgList){
        for (UniformMsgDto msgDto: msgList){
            String mediaId = null;

            // Image, file and video share one branch keyed on the file URL and name. A mini
            // program needs a media id only for its cover image, and other types such as text are
            // left unchanged.
            switch (JsMsgType.get(msgDto.getMsgType())){
                case IMAGE:
                case FILE:
                case VIDEO:
                    mediaId = materialManagerService.getMediaId(bizId, corpId, msgDto.getFile().getFileUrl(),
                            msgDto.getFile().getFileName(), msgDto.getMsgType());
                    msgDto.setMediaId(mediaId);
                    break;
                case MINI_PROGRAM:
                    MiniProgramDto miniprogram = msgDto.getMiniprogram();
                    // A mini program without an image URL keeps a null media id, and it is always
                    // looked up as the IMAGE type whatever its own message type.
                    if (StringUtils.isNotEmpty(miniprogram.getImgUrl())) {
                        mediaId = materialManagerService.getMediaId(bizId, corpId, miniprogram.getImgUrl(), JsMsgType.IMAGE.getValue());
                        msgDto.setMediaId(mediaId);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 获取话术内容
     */
    public List<UniformMsgDto> getMsgList(String params){
        // A null or empty params string returns an empty mutable list rather than null.
        List<UniformMsgDto> result = Lists.newArrayList();
        if(StringUtils.isEmpty(params)){
            return result;
        }

        // If parsing fails, the result keeps the fresh empty list and gets exactly one TEXT
        // message. That message holds the raw string, so "hello" becomes [{msgType: TEXT, content:
        // "hello"}].
        try{
            result = JacksonUtil.str2List(params, UniformMsgDto.class);
        }catch (IOException e){

            // 兼容旧话术数据格式，旧话术没有统一消息格式，就是文本
            UniformMsgDto text = new UniformMsgDto();
            text.setMsgType(JsMsgType.TEXT.getValue());
            text.setContent(params);
            result.add(text);
            // Logged at error level even though the fallback succeeds, so each old-format reply
            // read adds an error entry.
            log.error("old quick reply content parse json error: ", e);
        }

        return result;
    }
}
