/*
 * Fixes the target type to USER_ID for member converters, so each subclass only names its source
 * type and implements convert.
 */
package com.syrizo.scrm.sop.operators.convert.member;

import com.syrizo.scrm.common.enums.IOperatorResultType;
import com.syrizo.scrm.common.enums.OperatorResultMemberType;

public abstract class AbstractOther2UserIdConverter extends AbstractMemberConverter {

    @Override
    public IOperatorResultType toResultType() {
        return OperatorResultMemberType.USER_ID;
    }

}
