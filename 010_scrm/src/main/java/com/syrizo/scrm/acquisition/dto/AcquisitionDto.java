/*
 * Serializable holder of an acquisition link group's id, name and child LinkDto list, with Lombok
 * accessors.
 */
package com.syrizo.scrm.acquisition.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 获客链接（一次创建）及其下的链接：一人一链时每个成员一条
 */
@Data
public class AcquisitionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 获客链接编号 */
    private String id;

    /** 名称 */
    private String name;

    /** 链接 */
    private List<LinkDto> children;
}
