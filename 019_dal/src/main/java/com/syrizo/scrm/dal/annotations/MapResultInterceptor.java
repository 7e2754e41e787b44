/*
 * MyBatis plugin that replaces normal result mapping for mapper methods marked @MapF2F or @MapF2L.
 * On each handleResultSets call it finds the statement's MappedStatement and looks up, with
 * caching, the annotated interface method by statement id. When there is no such method it falls
 * through to normal mapping. Otherwise it reads column 1 as key and column 2 as value, using type
 * handlers picked from the method's generic return type, and returns the map as the only row.
 */
package com.syrizo.scrm.dal.annotations;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.type.TypeHandler;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.springframework.stereotype.Component;

/**
 * 组装 {@link MapF2F} / {@link MapF2L} 标注的 mapper 方法的结果：读第一、二列，按方法返回值
 * 泛型的 key/value 类型转换后放进一个 Map，作为唯一一行交给 selectOne 返回；没有行时为空 Map。
 */
@Component
@Intercepts(@Signature(type = ResultSetHandler.class, method = "handleResultSets", args = Statement.class))
public class MapResultInterceptor implements Interceptor {

    /** 语句 id -> 标注了的 mapper 方法 */
    private final Map<String, Optional<Method>> methods = new ConcurrentHashMap<>();

    /**
     * Returns a one-element list because handleResultSets must return a List and the caller takes
     * that single element through selectOne.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object intercept(Invocation invocation) throws Throwable {
        Object target = invocation.getTarget();
        // Other plugins may wrap the handler in JDK proxies. Each layer's invocation handler keeps
        // the wrapped object in a field named target, so peel layers until a real handler is left.
        while (Proxy.isProxyClass(target.getClass())) {
            target = SystemMetaObject.forObject(Proxy.getInvocationHandler(target)).getValue("target");
        }
        // Read by reflection because the handler does not expose its MappedStatement.
        MappedStatement ms = (MappedStatement) SystemMetaObject.forObject(target).getValue("mappedStatement");
        // Optional lets the cache remember misses too, since ConcurrentHashMap rejects null
        // values. Each statement id is resolved by reflection only once.
        Method method = methods.computeIfAbsent(ms.getId(), MapResultInterceptor::annotatedMethod).orElse(null);
        if (method == null) {
            return invocation.proceed();
        }
        boolean toList = method.isAnnotationPresent(MapF2L.class);
        // Example: Map<Long, Integer> gives [Long, Integer]; a raw Map falls back to [Object,
        // Object].
        Type[] keyValue = typeArgs(method.getGenericReturnType());
        TypeHandlerRegistry registry = ms.getConfiguration().getTypeHandlerRegistry();
        TypeHandler<?> keyHandler = handler(registry, keyValue[0]);
        // For @MapF2L the value type is the list's element type; for example, Map<String,
        // List<Long>> reads values as Long.
        TypeHandler<?> valueHandler = handler(registry, toList ? typeArgs(keyValue[1])[0] : keyValue[1]);

        // LinkedHashMap keeps keys in the order the rows arrive.
        Map<Object, Object> result = new LinkedHashMap<>();
        try (ResultSet rs = ((Statement) invocation.getArgs()[0]).getResultSet()) {
            // A null result set, which occurs when the statement yields none, leaves the map
            // empty.
            while (rs != null && rs.next()) {
                Object key = keyHandler.getResult(rs, 1);
                Object value = valueHandler.getResult(rs, 2);
                if (toList) {
                    ((List<Object>) result.computeIfAbsent(key, k -> new ArrayList<>())).add(value);
                } else {
                    // A repeated key keeps the last row's value.
                    result.put(key, value);
                }
            }
        }
        List<Object> rows = new ArrayList<>(1);
        rows.add(result);
        return rows;
    }

    /**
     * Example: the id
     * com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper.selectIsAuthByBizIds splits
     * into that interface and the method name selectIsAuthByBizIds. The dot > 0 test skips ids
     * with no namespace.
     */
    private static Optional<Method> annotatedMethod(String statementId) {
        int dot = statementId.lastIndexOf('.');
        if (dot > 0) {
            String name = statementId.substring(dot + 1);
            try {
                // getMethods includes inherited public methods. With overloads, the match is
                // whichever annotated one getMethods lists first, in no fixed order.
                for (Method m : Resources.classForName(statementId.substring(0, dot)).getMethods()) {
                    if (m.getName().equals(name)
                            && (m.isAnnotationPresent(MapF2F.class) || m.isAnnotationPresent(MapF2L.class))) {
                        return Optional.of(m);
                    }
                }
            } catch (ClassNotFoundException e) {
                // 命名空间不是 mapper 接口
            }
        }
        return Optional.empty();
    }

    private static Type[] typeArgs(Type type) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()
                : new Type[] {Object.class, Object.class};
    }

    private static TypeHandler<?> handler(TypeHandlerRegistry registry, Type type) {
        Type raw = type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
        // Type variables and wildcards are not a Class, and an unregistered class has no handler.
        // Both fall back to the Object handler, which returns what the driver gives.
        TypeHandler<?> handler = raw instanceof Class ? registry.getTypeHandler((Class<?>) raw) : null;
        return handler != null ? handler : registry.getTypeHandler(Object.class);
    }
}
