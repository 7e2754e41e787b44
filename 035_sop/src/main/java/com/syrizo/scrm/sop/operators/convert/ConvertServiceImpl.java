/*
 * Finds and runs the data converter registered for a source and target id type. At startup init
 * puts every AbstractDataConvert bean in the Spring context into a table keyed by (fromResultType,
 * toResultType). execConvert first returns early for empty input and for identical types, and only
 * then dispatches to the matching converter.
 */
package com.syrizo.scrm.sop.operators.convert;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import com.syrizo.scrm.common.enums.IOperatorResultType;
import com.syrizo.scrm.common.service.ConvertService;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 按 (源类型, 目标类型) 找到数据转换算子并执行。
 */
@Service
public class ConvertServiceImpl implements ConvertService {

    private static final Logger log = LoggerFactory.getLogger(ConvertServiceImpl.class);

    @Autowired
    private ApplicationContext applicationContext;

    /** 源类型 x 目标类型 -> 转换算子; 类型是枚举常量, 客户类型和成员类型编码重复也不会混 */
    private final Table<IOperatorResultType, IOperatorResultType, AbstractDataConvert> converts = HashBasedTable.create();

    /**
     * Runs after injection, so the table is filled before any call; if two beans declare the same
     * type pair, the later put replaces the earlier, in the order getBeansOfType returns them.
     */
    @PostConstruct
    public void init() {
        for (AbstractDataConvert convert : applicationContext.getBeansOfType(AbstractDataConvert.class).values()) {
            converts.put(convert.fromResultType(), convert.toResultType(), convert);
        }
    }

    /**
     * 把 ids 从 from 类型转成 to 类型, 返回 原id -> 新id。类型相同时原样对应; 空的 ids 得空 map;
     * 没有对应的转换算子时抛 UnsupportedOperationException。
     */
    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> execConvert(Long bizId, Collection<?> ids, IOperatorResultType from, IOperatorResultType to) {
        // Empty or null ids return before the type check, so null types with no ids do not throw.
        if (CollectionUtils.isEmpty(ids)) {
            return Maps.newHashMap();
        }
        if (Objects.isNull(from) || Objects.isNull(to)) {
            throw new IllegalArgumentException("convert type is null");
        }
        // Identity comparison works because the result types are enum constants; each id maps to
        // itself, e.g. [a, b] gives {a=a, b=b}, and duplicate ids collapse into one key.
        if (from == to) {
            Map<Object, Object> same = Maps.newHashMap();
            ids.forEach(id -> same.put(id, id));
            return (Map<K, V>) same;
        }
        AbstractDataConvert convert = converts.get(from, to);
        if (Objects.isNull(convert)) {
            log.error("no converter from {} to {}", from.name(), to.name());
            throw new UnsupportedOperationException("不支持的数据转换: " + from.name() + " -> " + to.name());
        }
        Map<K, V> result = convert.convert(bizId, ids);
        // A converter that returns null still yields an empty mutable map, so callers need no null
        // check.
        return result == null ? Maps.newHashMap() : result;
    }
}
