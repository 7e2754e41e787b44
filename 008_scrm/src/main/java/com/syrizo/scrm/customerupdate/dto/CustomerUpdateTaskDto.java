/*
 * Carries the settings of one customer update task as a serializable holder: corp, business, task
 * and batch ids, task type, product line, how tags and remark names are handled, input type, tag
 * ids, channel and operator.
 */
package com.syrizo.scrm.customerupdate.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class CustomerUpdateTaskDto implements Serializable {

    /**
     * A fixed serialVersionUID lets stored or sent instances still deserialize after compatible
     * changes to the class.
     */
    private static final long serialVersionUID = 1720718136892902330L;

    private String corpId;

    /**
     * 业务ID
     */
    private Long bizId;

    /**
     * 任务id
     */
    private Long taskId;

    /**
     * 导入的批次id
     */
    private Long butchId;


    /**
     * 任务类型
     */
    private Integer taskType;

    /**
     * 产品线id
     */
    private Long productLineId;


    /**
     * 产品线编号
     */
    private String productLineNum;


    /**
     * 标签更新方式
     */
    private Integer tagHandleWay;

    /**
     * 备注更新方式
     */
    private Integer remarkNameHandleWay;

    /**
     * 导入方式
     */
    private Integer inputType;

    /**
     * 标签id
     */
    private List<String> tagIds;

    private Long channelId;
    private String channelNum;

    private Long operatorUserId;




}
