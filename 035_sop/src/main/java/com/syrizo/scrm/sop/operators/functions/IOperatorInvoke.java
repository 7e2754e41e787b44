/*
 * Contract for one condition operator: the condition type it serves, checks on its typed
 * parameter, and execution from a raw string parameter.
 */
package com.syrizo.scrm.sop.operators.functions;

import com.syrizo.scrm.sop.dto.OperatorCommonDto;
import com.syrizo.scrm.sop.enums.ConditionTypeEnum;

public interface IOperatorInvoke<T> {

    ConditionTypeEnum getConditionType();

    void validate(T param);

    String doInvoke(OperatorCommonDto commonDto, String param);

}
