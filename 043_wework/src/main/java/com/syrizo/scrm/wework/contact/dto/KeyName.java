/*
 * Generic key and name pair with getters and setters, whose key type must be Serializable.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
public class KeyName<T extends Serializable> {

    private T key;

    private String name;
}
