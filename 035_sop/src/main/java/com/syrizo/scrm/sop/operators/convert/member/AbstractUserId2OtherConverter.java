/*
 * Fixes the source type to USER_ID for member converters, so each subclass only names its target
 * type and implements convert.
 */
package com.syrizo.scrm.sop.operators.convert.member;

import com.syrizo.scrm.common.enums.IOperatorResultType;
import com.syrizo.scrm.common.enums.OperatorResultMemberType;

public abstract class AbstractUserId2OtherConverter extends AbstractMemberConverter {

    @Override
    public IOperatorResultType fromResultType() {
        return OperatorResultMemberType.USER_ID;
    }

}
