/*
 * Radar detail returned to the editor: the content, the behaviour flags, the creator and the
 * group, plus the tag and share-member lists. convertPOToDto fills every field the entity holds.
 * groupName, tags and shareUser are left null for the caller to add.
 */
package com.syrizo.scrm.radar.dto.resp;

import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.dal.radar.entity.MarketingRadar;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 雷达详情
 */
@Data
public class MarketingRadarDetailRespDto implements Serializable {

    /** 雷达编号 */
    private String id;

    private String groupNum;

    private String groupName;

    private String title;

    private Integer type;

    private String url;

    private String fileName;

    private Long fileSize;

    private String source;

    private String linkTitle;

    private String linkDesc;

    private String linkAvatar;

    private Integer shareType;

    private Integer isShowCard;

    private Integer isClickTag;

    private Integer isSendClickMsg;

    private String createByNum;

    private String createByName;

    private Date createTime;

    /** 点击打的标签 */
    private List<StrIdAndNameDto> tags;

    /** 按指定成员加好友时的成员 */
    private List<StrIdAndNameDto> shareUser;

    /**
     * radar must be non-null, since its getters are called directly.
     */
    public static MarketingRadarDetailRespDto convertPOToDto(MarketingRadar radar) {
        MarketingRadarDetailRespDto dto = new MarketingRadarDetailRespDto();
        // The public num, not the database id, is exposed as id.
        dto.setId(radar.getNum());
        dto.setGroupNum(radar.getGroupNum());
        dto.setTitle(radar.getTitle());
        dto.setType(radar.getType());
        dto.setUrl(radar.getUrl());
        dto.setFileName(radar.getFileName());
        dto.setFileSize(radar.getFileSize());
        dto.setSource(radar.getSource());
        dto.setLinkTitle(radar.getLinkTitle());
        dto.setLinkDesc(radar.getLinkDesc());
        dto.setLinkAvatar(radar.getLinkAvatar());
        dto.setShareType(radar.getShareType());
        dto.setIsShowCard(radar.getIsShowCard());
        dto.setIsClickTag(radar.getIsClickTag());
        dto.setIsSendClickMsg(radar.getIsSendClickMsg());
        // Creator fields are copied straight from the entity: createby becomes createByNum and
        // createName becomes createByName.
        dto.setCreateByNum(radar.getCreateby());
        dto.setCreateByName(radar.getCreateName());
        dto.setCreateTime(radar.getCreateTime());
        return dto;
    }
}
