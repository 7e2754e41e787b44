/*
 * Serializable response that returns a list of call records together with paging data. Lombok
 * generates accessors, equality, toString and both constructors.
 */
package com.syrizo.scrm.common.service.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.service.dto.resp.CallRecordDto;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Data
public class AppCallRespDto implements Serializable{
    /**
     * Call records returned with the paging data.
     */
    private List<CallRecordDto> callRecordDtoList;

    private PageDto pageDto;
}
