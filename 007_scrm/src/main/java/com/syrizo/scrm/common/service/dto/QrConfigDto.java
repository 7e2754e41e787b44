/*
 * Serializable bean with no validation; Lombok gives it an empty constructor plus accessors,
 * equals, hashCode and toString.
 */
package com.syrizo.scrm.common.service.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class QrConfigDto implements Serializable {
    private String weworkUserNum;
    private FriendWelcomeDto friendWelcome;
    private List<String> tagIds;
    private Integer totalCount;
    private List<String> stateList;

}
