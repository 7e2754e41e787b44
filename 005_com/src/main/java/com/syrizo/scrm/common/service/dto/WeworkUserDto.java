/*
 * Describes one staff member by id, number, name, alias and avatar, built empty for setters or all
 * at once.
 */
package com.syrizo.scrm.common.service.dto;

import lombok.Data;

/**
 * 员工
 */
@Data
public class WeworkUserDto {
    private Long id;

    private String weworkNum;

    private String weworkName;

    private String weworkAlias;

    private String weworkAvatar;

    /**
     * Written out because declaring the five-argument constructor removes the implicit no-argument
     * one.
     */
    public WeworkUserDto() {
    }

    public WeworkUserDto(Long id, String weworkNum, String weworkName, String weworkAlias, String weworkAvatar) {
        this.id = id;
        this.weworkNum = weworkNum;
        this.weworkName = weworkName;
        this.weworkAlias = weworkAlias;
        this.weworkAvatar = weworkAvatar;
    }
}
