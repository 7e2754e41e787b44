/*
 * Response DTO that groups a list of material responses under one foreign-key id and type; Lombok
 * @Data generates the accessors that build uses.
 */
package com.syrizo.scrm.material.dto.response;

import lombok.Data;

import java.util.List;

@Data
public class MaterialListRespDto {
    private Long fkId;
    private Integer fkType;
    private List<MaterialRespDto> materialReqDtoList;

    /**
     * Static factory that fills all three fields through the generated setters; the list goes into
     * materialReqDtoList even though it holds response DTOs.
     */
    public static MaterialListRespDto build(Long fkId, Integer fkType, List<MaterialRespDto> respDto) {
        MaterialListRespDto materialListRespDto = new MaterialListRespDto();
        materialListRespDto.setFkId(fkId);
        materialListRespDto.setFkType(fkType);
        materialListRespDto.setMaterialReqDtoList(respDto);
        return materialListRespDto;
    }
}
