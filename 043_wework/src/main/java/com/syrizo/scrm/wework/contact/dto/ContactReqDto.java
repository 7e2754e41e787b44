/*
 * Holds a search text and paging settings, and validate() rejects a request without pageDto.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Objects;

@Data
public class ContactReqDto {

    private String query;

    private PageDto pageDto;

    public void validate() {
        // Guava throws IllegalArgumentException here, while query may stay null.
        Preconditions.checkArgument(Objects.nonNull(pageDto), "pageDto not null");
    }
}
