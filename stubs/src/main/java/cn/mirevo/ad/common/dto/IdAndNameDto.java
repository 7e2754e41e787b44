/* Stand-in for the ad service's common dtos (outside code): a string id and a name. */
package cn.mirevo.ad.common.dto;

import lombok.Data;

@Data
public class IdAndNameDto {
    private String id;
    private String name;
}
