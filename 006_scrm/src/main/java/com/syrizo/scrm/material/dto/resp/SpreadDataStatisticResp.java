package com.syrizo.scrm.material.dto.resp;

import lombok.Data;

/**
 * 推广数据统计分析
 *
 */
@Data
public class SpreadDataStatisticResp {

    /**
     * 姓名
     */
    private String userName;

    /**
     * 扫码量
     */
    private Integer scanCount = 0;

    /**
     * 授权量
     */
    private Integer authCount = 0;

    /**
     * 加V量
     */
    private Integer addVCount = 0;

    /**
     * 被浏览人数
     */
    private Integer browsePersonCount = 0;

    /**
     * 引流宝标题
     */
    private String title;

    /**
     * 部门名称
     */
    private String deptName;

}
