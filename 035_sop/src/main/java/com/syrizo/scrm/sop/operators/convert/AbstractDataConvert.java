package com.syrizo.scrm.sop.operators.convert;

import com.syrizo.scrm.common.enums.DataConvertType;
import com.syrizo.scrm.common.enums.IOperatorResultType;

import java.util.Collection;
import java.util.Map;

/**
 * 数据转换算子: 把一批 fromResultType 类型的id 转成 toResultType 类型的id。
 * 每个实现是一个 bean, 由 ConvertServiceImpl 按 (fromResultType, toResultType) 找到。
 */
public abstract class AbstractDataConvert {

    /** 客户或成员的转换 */
    public abstract DataConvertType getConvertType();

    public abstract IOperatorResultType fromResultType();

    public abstract IOperatorResultType toResultType();

    /**
     * 返回 原id -> 新id; 转换不到的id 不在结果中或值为 null
     */
    public abstract Map convert(Long bizId, Collection<?> ids);
}
