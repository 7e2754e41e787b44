/*
 * Pairs old and new values of remark name, mobile set, description, region and gender; Lombok
 * @Data supplies accessors, equals and hashCode.
 */
package com.syrizo.scrm.follow.dto;

import java.util.Set;

import lombok.Data;

@Data
public class CustomerBaseInfo {

    private String oldRemarkName;
    private String newRemarkName;
    private Set<String> oldRemarkMobiles;
    private Set<String> newRemarkMobiles;
    private String oldDescription;
    private String newDescription;
    private String oldRegion;
    private String newRegion;
    private Integer oldGender;
    private Integer newGender;

}
