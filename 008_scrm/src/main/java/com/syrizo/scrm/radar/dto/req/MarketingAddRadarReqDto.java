/*
 * Create request for a radar item, which the edit request extends with an id. convertToPO copies
 * the content and behaviour fields onto an entity. clickTagIds and shareWeworkUserNums are not
 * copied and stay on the request.
 */
package com.syrizo.scrm.radar.dto.req;

import com.syrizo.scrm.dal.radar.entity.MarketingRadar;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 新增雷达
 */
@Data
public class MarketingAddRadarReqDto implements Serializable {

    /** 分组编号 */
    private String groupNum;

    private String title;

    /** 雷达类型，见 RadarType */
    private Integer type;

    private String url;

    private String fileName;

    private Long fileSize;

    /** 公众号文章来源 */
    private String source;

    private String linkTitle;

    private String linkDesc;

    private String linkAvatar;

    /** 游客限制，见 RadarShareType */
    private Integer shareType;

    /** 是否展示分享者名片 0 否 1 是 */
    private Integer isShowCard;

    /** 点击是否打标签 0 否 1 是 */
    private Integer isClickTag;

    /** 点击是否通知分享者 0 否 1 是 */
    private Integer isSendClickMsg;

    /** 点击打的标签 id */
    private List<String> clickTagIds;

    /** 按指定成员加好友时的成员编号 */
    private List<String> shareWeworkUserNums;

    /**
     * 把请求的雷达内容写到 radar 上（为 null 时新建）
     */
    public MarketingRadar convertToPO(MarketingRadar radar) {
        // Passing an existing entity overwrites its fields in place and returns that same object,
        // so the fields not set below, such as the num and creator, keep their stored values.
        MarketingRadar po = radar == null ? new MarketingRadar() : radar;
        // Every field below is set even when null, so a null in the request clears that value on
        // the entity.
        po.setGroupNum(groupNum);
        po.setTitle(title);
        po.setType(type);
        po.setUrl(url);
        po.setFileName(fileName);
        po.setFileSize(fileSize);
        po.setSource(source);
        po.setLinkTitle(linkTitle);
        po.setLinkDesc(linkDesc);
        po.setLinkAvatar(linkAvatar);
        po.setShareType(shareType);
        po.setIsShowCard(isShowCard);
        po.setIsClickTag(isClickTag);
        po.setIsSendClickMsg(isSendClickMsg);
        return po;
    }
}
