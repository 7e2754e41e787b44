/*
 * Serializable holder for a name plus a bound user and department, each given as id and name.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

import java.io.Serializable;

@Data
public class CustomerBindInfoDto implements Serializable {

    private String name;

    private Long bindUserId;

    private String bindUserName;

    private Long departId;

    private String departName;
}
