/*
 * Response pairing one date with its total check count and QualityCheckWordDetail entries.
 */
package com.syrizo.scrm.chat.check.dto.resp;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class QuaityCheckDateRespDto {

    private Date date;

    private Integer totalCount;

    private List<QualityCheckWordDetail> checkDetals;

}
