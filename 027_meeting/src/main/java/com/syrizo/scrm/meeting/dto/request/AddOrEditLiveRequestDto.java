package com.syrizo.scrm.meeting.dto.request;

import lombok.Data;

/**
 * 创建（或修改）百家云直播间的参数；时间为毫秒，发送时换算成秒。
 */
@Data // NOSONAR
public class AddOrEditLiveRequestDto extends BaijiacloudBaseReqDto {

    /**
     * 直播间标题
     */
    private String name;

    /**
     * 开始时间（毫秒）
     */
    private Long startTime;

    /**
     * 结束时间（毫秒）
     */
    private Long endTime;

    /**
     * 百家云教室类型
     */
    private Integer type;

    /**
     * 最大人数，0 为不限
     */
    private Integer capacity;

    /**
     * 是否私密直播间
     */
    private Integer isPrivate;

    /**
     * 带货模板；3 为大班课带货
     */
    private Integer liveSellTemplate;

    /**
     * 是否推流直播
     */
    private Integer isPushLive;

    /**
     * 教室模板名称
     */
    private String templateName;
}
