/*
 * Serializable response that returns a list of SMS records together with paging data. Lombok
 * generates accessors, equality, toString and both constructors.
 */
package com.syrizo.scrm.common.service.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.service.dto.resp.SmsRecordDto;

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
public class AppSmsRespDto implements Serializable{
    /**
     * SMS records returned with the paging data.
     */
    private List<SmsRecordDto> smsRecordDtoList;

    private PageDto pageDto;
}
