/* Stand-in for the CRM's common dtos (outside code): an id and a name. */
package cn.mirevo.crm.common.dto;

import lombok.Data;

@Data
public class StrIdAndNameDto {
    private String id;
    private String name;
}
