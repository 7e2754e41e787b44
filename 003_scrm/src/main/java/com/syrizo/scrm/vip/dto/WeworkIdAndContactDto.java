/*
 * Pairs an owner weworkId with a contact weworkId, built either empty or with both values.
 */
package com.syrizo.scrm.vip.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class WeworkIdAndContactDto {

    private String ownerWeworkId;

    private String contactWeworkId;
    
}
