/*
 * Holds a list of image strings for a product description, with Lombok-generated accessors,
 * equality and toString.
 */
package com.syrizo.scrm.shop.dto.spu.dto;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class DescInfoDto {
    private List<String> imgs;
}
