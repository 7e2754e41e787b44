/*
 * Fixes the conversion category to MEMBER for every subclass, so member ID converters only supply
 * their source and target types and their convert logic.
 */
package com.syrizo.scrm.sop.operators.convert.member;

import com.syrizo.scrm.common.enums.DataConvertType;
import com.syrizo.scrm.sop.operators.convert.AbstractDataConvert;

/**
 * @Description : 成员转换
 */
public abstract class AbstractMemberConverter extends AbstractDataConvert {

    @Override
    public DataConvertType getConvertType() {
        return DataConvertType.MEMBER;
    }
}
