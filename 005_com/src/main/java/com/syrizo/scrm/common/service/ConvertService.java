package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.enums.IOperatorResultType;

import java.util.Collection;
import java.util.Map;

/**
 * 客户、成员 id 的类型转换（如客户号 -> 企微客户 id）
 */
public interface ConvertService {

    /**
     * 把 ids 从 from 类型转成 to 类型，返回 原id -> 新id；转不出的 id 不在其中，空的 ids 得空 map
     */
    <K, V> Map<K, V> execConvert(Long bizId, Collection<?> ids, IOperatorResultType from, IOperatorResultType to);
}
