/*
 * Serializable request naming a target group and the business ids to move into it; neither field
 * is validated.
 */
package com.syrizo.scrm.common.service.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 移动到分组
 */
@Data
public class MoveGroupDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 目标分组编号 */
    private String groupId;

    /** 业务id列表 */
    private List<String> fkIds;
}
