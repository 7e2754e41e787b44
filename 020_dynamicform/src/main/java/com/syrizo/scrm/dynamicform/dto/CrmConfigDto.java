/*
 * Serializable bean for product line, allocation rule, two reallocation flags, allocation user ids
 * and a node id; Lombok generates accessors, equals and hashCode, and nothing is validated.
 */
package com.syrizo.scrm.dynamicform.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class CrmConfigDto implements Serializable {

    private String crmProductLine;

    private String crmProductLineName;

    private Integer allocRule;

    private Integer isAllowReallocPrivate;

    private Integer isAllowReallocPublic;

    private List<String> allocUserIds;

    private String allocNodeId;
}
