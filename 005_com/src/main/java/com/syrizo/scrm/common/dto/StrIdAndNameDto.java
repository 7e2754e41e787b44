/*
 * Serializable pair of a string id (a code) and a name, which can be built empty or with both
 * fields.
 */
package com.syrizo.scrm.common.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 字符串 id（编号）与名称
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StrIdAndNameDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
}
