/*
 * A generic id and name pair; T is the id's type, such as Long or String.
 */
package com.syrizo.scrm.common.dto;

import lombok.Data;

/**
 * id 及名称
 */
@Data
public class IdName<T> {
    private T id;
    private String name;
}
