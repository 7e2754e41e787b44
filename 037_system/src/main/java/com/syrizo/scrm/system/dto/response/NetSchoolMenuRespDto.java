/*
 * A node of a menu tree. children nests more nodes of this same type.
 */
package com.syrizo.scrm.system.dto.response;

import java.util.List;

import lombok.Data;

/**
 * 网校菜单
 */
@Data
public class NetSchoolMenuRespDto {

    private Integer id;

    private String menuName;

    private String menuUrl;

    private List<NetSchoolMenuRespDto> children;
}
