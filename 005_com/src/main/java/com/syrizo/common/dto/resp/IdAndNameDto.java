/*
 * Serializable id-and-name pair, with no-argument and all-argument constructors generated by
 * Lombok.
 */
package com.syrizo.common.dto.resp;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * id 与名称
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IdAndNameDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
}
