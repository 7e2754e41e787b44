package com.syrizo.scrm.dynamicform.dto;

import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 表单列表的一行
 */
@Data
public class FormListItemDto {
    private String id;
    private String name;
    private String avatar;
    private Integer type;
    private String groupId;
    private String groupName;
    private Date deadline;
    private Integer clickCount;
    private Integer submitCount;
    /**
     * WeworkTagDto, whose id is the WeWork tag id.
     */
    private List<WeworkTagDto> tags;
    private Integer status;
    private Date createTime;
    /**
     * Creator as text, unlike the Long createBy on the entities.
     */
    private String createBy;
}
