/* Stand-in for the official-account SDK (outside code): the content of a fan's message, as stored with it. */
package cn.mirevo.scrm.weixin.message.dto;

import cn.mirevo.scrm.weixin.sdk.entity.message.req.BaseReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.ImageReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.LinkReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.LocationReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.ShortVideoReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.TextReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.VideoReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.VoiceReqMsg;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MsgData {
    private String content;
    private String mediaId;
    private String picUrl;
    private String format;
    private String thumbMediaId;
    private Double locationX;
    private Double locationY;
    private Integer scale;
    private String label;
    private String title;
    private String description;
    private String url;

    public MsgData(BaseReqMsg msg) {
        if (msg instanceof TextReqMsg) {
            content = ((TextReqMsg) msg).getContent();
        } else if (msg instanceof ImageReqMsg) {
            mediaId = ((ImageReqMsg) msg).getMediaId();
            picUrl = ((ImageReqMsg) msg).getPicUrl();
        } else if (msg instanceof VoiceReqMsg) {
            mediaId = ((VoiceReqMsg) msg).getMediaId();
            format = ((VoiceReqMsg) msg).getFormat();
        } else if (msg instanceof VideoReqMsg) {
            mediaId = ((VideoReqMsg) msg).getMediaId();
            thumbMediaId = ((VideoReqMsg) msg).getThumbMediaId();
        } else if (msg instanceof ShortVideoReqMsg) {
            mediaId = ((ShortVideoReqMsg) msg).getMediaId();
            thumbMediaId = ((ShortVideoReqMsg) msg).getThumbMediaId();
        } else if (msg instanceof LocationReqMsg) {
            LocationReqMsg l = (LocationReqMsg) msg;
            locationX = l.getLocationX();
            locationY = l.getLocationY();
            scale = l.getScale();
            label = l.getLabel();
        } else if (msg instanceof LinkReqMsg) {
            title = ((LinkReqMsg) msg).getTitle();
            description = ((LinkReqMsg) msg).getDescription();
            url = ((LinkReqMsg) msg).getUrl();
        }
    }
}
