/*
 * Serializable Lombok @Data bean holding a corp id, a user id and an external user id, plus two
 * lists of tag ids: one to add and one to remove.
 */
package com.syrizo.scrm.common.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class WeworkTagParam implements Serializable {
    private String corpId;
    private String userId;
    private String externalUserId;
    private List<String> addTagIds;
    private List<String> removeTagIds;

    public WeworkTagParam() {
    }
}
