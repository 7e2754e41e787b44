/*
 * Base for customer id converters: it marks them as CUSTOMER conversions and gives subclasses
 * strIds to turn incoming ids into strings.
 */
package com.syrizo.scrm.sop.operators.convert.customer;

import com.syrizo.scrm.common.enums.DataConvertType;
import com.syrizo.scrm.sop.operators.convert.AbstractDataConvert;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 客户转换: 客户id 都是字符串
 */
public abstract class AbstractCustomerConverter extends AbstractDataConvert {

    @Override
    public DataConvertType getConvertType() {
        return DataConvertType.CUSTOMER;
    }

    /** Non-null ids as strings, duplicates dropped, in input order. */
    protected Set<String> strIds(Collection<?> ids) {
        // For example [1, null, "1", 2] becomes {"1", "2"}: null is dropped, and 1 and "1" both
        // become "1".
        return ids.stream().filter(id -> id != null).map(Object::toString)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
