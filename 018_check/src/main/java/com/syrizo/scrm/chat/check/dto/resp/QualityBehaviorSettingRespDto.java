/*
 * Wraps the list of quality behavior entries returned together as one settings response.
 */
package com.syrizo.scrm.chat.check.dto.resp;

import java.util.List;

import lombok.Data;
import lombok.ToString;

@ToString
@Data
public class QualityBehaviorSettingRespDto {

    private List<QualityBehaviorRespDto> behaviorList;
}
