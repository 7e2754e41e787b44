/*
 * One row of the desktop radar list: the content fields, the creator, the click counts and the
 * click tags.
 */
package com.syrizo.scrm.radar.dto.resp;

import com.syrizo.scrm.common.dto.StrIdAndNameDto;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 雷达列表项（电脑端）
 */
@Data
public class MarketingRadarListRespDto implements Serializable {

    /** 雷达编号 */
    private String id;

    private Integer type;

    private String title;

    private String fileName;

    private Long fileSize;

    private String url;

    private String source;

    private String linkTitle;

    private String linkDesc;

    private String linkAvatar;

    /**
     * The member num and name of the radar's creator.
     */
    private String createByNum;

    private String createByName;

    private Date createTime;

    /** 点击人数 */
    private Integer personCount;

    /** 点击次数 */
    private Integer viewCount;

    /** 点击打的标签 */
    private List<StrIdAndNameDto> tags;
}
