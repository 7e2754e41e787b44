/*
 * Lombok @Data response pairing an Integer count with a Long list; generated accessors expose the
 * package-private fields.
 */
package com.syrizo.scrm.system.dto.response;

import java.util.List;

import lombok.Data;

@Data
public class BizAccountRespDto {
    Integer openTotalCount;
    List<Long> openAccounts;
}
