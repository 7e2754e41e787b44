/*
 * Maps a row of applet_spread_channel_staff, a staff member's QR code under one channel code of a
 * material, with the staff type, user id and owning department.
 */
package com.syrizo.scrm.dal.applet.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 渠道推广码下的员工推广码
 */
@Table(name = "applet_spread_channel_staff")
@Getter
@Setter
public class AppletSpreadChannelStaff {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long materialId;

    /**
     * This is the numeric id of the parent AppletSpreadChannel row; SpreadChannelStaffQuery
     * filters by a set of these ids.
     */
    private Long spreadChannelId;

    private Integer staffType;

    private String userId;

    private String qrcodeUrl;

    private Date createTime;

    private String num;

    private String belongDeptId;

    private Integer isDeleted;

    private Long createBy;

    private Date updateTime;

    private Long updateBy;
}
