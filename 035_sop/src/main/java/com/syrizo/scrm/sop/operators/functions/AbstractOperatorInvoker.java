/*
 * Template for condition operators: doInvoke checks the shared context, has the subclass turn the
 * raw string into its typed parameter with getParam, then passes both to invoke and returns the
 * resulting response id.
 */
package com.syrizo.scrm.sop.operators.functions;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.sop.dto.OperatorCommonDto;

import java.util.Objects;

public abstract class AbstractOperatorInvoker<T> implements IOperatorInvoke<T> {

    public abstract String invoke(OperatorCommonDto commonDto, T req);

    public abstract T getParam(String conditionContent);

    @Override
    public String doInvoke(OperatorCommonDto commonDto, String param) {
        validateInvoke(commonDto);
        T newParam = getParam(param);
        String responseId = invoke(commonDto, newParam);


        return responseId;
    }

    /**
     * Rejects a null context before calling commonValidate on it.
     */
    private void validateInvoke(OperatorCommonDto commonDto) {
        Preconditions.checkArgument(Objects.nonNull(commonDto), "commonDto is null");
        commonDto.commonValidate();
    }
}
