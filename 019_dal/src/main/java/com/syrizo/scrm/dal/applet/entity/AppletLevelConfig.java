/*
 * Maps one node of a merchant's level tree in applet_level_config. type tells the trees apart,
 * sort orders sibling nodes, and the hand-written pNum accessors fix the property name.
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
 * 小程序商城的分级配置（分类树、地区树）：一级节点的 pNum 为 "0"，下级节点的 pNum 为上级的 num
 */
@Table(name = "applet_level_config")
@Getter
@Setter
public class AppletLevelConfig {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private String pNum;

    private Long bizId;

    /** @see com.syrizo.scrm.common.enums.applet.AppletLevelConfigTypeEnum */
    private Integer type;

    private String name;

    private String value;

    private String level;

    private Integer sort;

    private Long createBy;

    private Date createTime;

    /**
     * This getter is written by hand so that it is named getpNum, which JavaBeans introspection
     * reads as the property pNum; the Lombok form getPNum would be read as PNum.
     */
    public String getpNum() {
        return pNum;
    }

    public void setpNum(String pNum) {
        this.pNum = pNum;
    }

    private Integer isDeleted;

    private Date updateTime;

    private Long updateBy;
}
