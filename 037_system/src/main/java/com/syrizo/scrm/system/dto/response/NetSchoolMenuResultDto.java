/*
 * Wraps the list of top-level menu nodes in code and msg.
 */
package com.syrizo.scrm.system.dto.response;

import java.util.List;

import lombok.Data;

/**
 * 网校权限菜单接口的返回
 */
@Data
public class NetSchoolMenuResultDto {

    private int code;

    private String msg;

    private List<NetSchoolMenuRespDto> data;
}
