/*
 * Carries a room's share title, description, image and link alongside the fields inherited from
 * BaijiacloudBaseReqDto.
 */
package com.syrizo.scrm.meeting.dto.request;

import java.io.Serializable;

import lombok.Data;

/**
 * 直播间的分享信息（标题、描述、图片、链接）
 */
@Data // NOSONAR
public class SetShareInfoDto extends BaijiacloudBaseReqDto implements Serializable {

    /**
     * Fixed version id for Java serialization of this class.
     */
    private static final long serialVersionUID = 1L;

    private String title;

    private String content;

    private String img;

    private String url;
}
