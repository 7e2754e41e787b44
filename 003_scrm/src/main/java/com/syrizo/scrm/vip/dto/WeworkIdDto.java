/*
 * Serializable carrier holding a single Wework id string, with Lombok-generated accessors,
 * equality methods and a no-arg constructor.
 */
package com.syrizo.scrm.vip.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 单个企微
 * @description 单个企微Id
 */
@Data
@NoArgsConstructor
public class WeworkIdDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String weworkId;
}
