/*
 * Lombok @Data holder of a mobile-number set (duplicates collapse) plus one unionid string.
 */
package com.syrizo.scrm.system.dto.response;

import java.util.Set;

import lombok.Data;

@Data
public class NetSchoolLearnDto {
    private Set<String> mobiles;
    /**
     * unionid
     */
    private String unionId;
}
