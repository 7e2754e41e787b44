/*
 * A minimal school entry: an Integer id and its organization name.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校校区
 */
@Data
public class SchoolInfo {

    private Integer id;

    private String orgName;
}
