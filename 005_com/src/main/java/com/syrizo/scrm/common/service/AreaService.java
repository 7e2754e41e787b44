package com.syrizo.scrm.common.service;

import java.util.Collection;
import java.util.Map;

/**
 * 行政区划名称
 */
public interface AreaService {
    /**
     * 区划代码的全称：自省级起逐级拼接的名称，代码为空或不存在时为null
     */
    String getFullName(String code);

    /**
     * 多个区划代码的全称，key为区划代码，不存在的代码不在结果中
     */
    Map<String, String> getFullNames(Collection<String> codes);
}
