/*
 * Holds two counts, customers and rooms, with Lombok-generated accessors.
 */
package com.syrizo.scrm.tranfer.dto.response;

import lombok.Data;

@Data
public class AllocateCountRespDto {

    private Integer customerCount;

    private Integer roomCount;

}
