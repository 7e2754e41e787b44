/*
 * Lombok data holder pairing a numeric id with a name.
 */
package com.syrizo.scrm.system.dto;

import lombok.Data;

@Data
public class IdNameInfo {

    private Long id;

    private String name;
}
