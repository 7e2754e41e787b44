package com.syrizo.scrm.radar.dto.resp;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 智能雷达--我分享的员工--浏览记录列表
 */
@Data
public class SidebarRadarShareListDto implements Serializable {

    /**
     * 浏览记录id
     */
    private String id;

    /**
     * 雷达标题
     */
    private String title;

    /**
     * 分享人姓名
     */
    private String shareName;

    /**
     * 客户联系人ID
     */
    private String contactId;

    /**
     * 客户名称
     */
    private String corpName;

    /**
     * 客户昵称
     */
    private String name;


    /**
     * 客户头像
     */
    private String avatar;

    /**
     * 是否沟通过 0 未沟通 1 已沟通
     */
    private Integer isCommunication;

    /**
     * 查看时间
     */
    private Date visitBeginTime;

    /**
     * 停留时长
     */
    private Long stayTime;

    /**
     * 完播率(%)
     */
    private Integer finishPercent;


    /**
     * 是否是自己的客户  0不是 1是
     */
    private Integer isSelfCustomer;
}
