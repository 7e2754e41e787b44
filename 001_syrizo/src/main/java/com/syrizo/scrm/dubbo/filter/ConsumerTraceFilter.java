/*
 * Dubbo consumer-side filter that copies the current login's session id and user id into the
 * invocation attachments before each remote call, so the provider side can read them. Calls made
 * without a logged-in user go out with no such attachments, and an RpcException from the call is
 * logged and rethrown.
 */
package com.syrizo.scrm.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.syrizo.scrm.common.utils.LoginUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dubbo 消费者端跟踪过滤器，向RPC调用传递登录会话信息
 *
 */
@Activate(group = "consumer")
public class ConsumerTraceFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(ConsumerTraceFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        try {
            // The cast assumes the framework passes an RpcInvocation; a ClassCastException here is
            // not an RpcException, so the catch below does not log it.
            RpcInvocation rpcInvocation = (RpcInvocation) invocation;
            // The attachments must be set before invoker.invoke, because they travel with the
            // outgoing request.
            setSessionAttachment(rpcInvocation);
            return invoker.invoke(invocation);
        } catch (RpcException e) {
            // 记录RPC调用失败日志
            log.error("rpc invoke failed", e);
            // An RpcException is logged and rethrown, so callers receive the exception.
            throw e;
        }
    }

    /**
     * 基于session会话，登录状态传递用户信息
     */
    private void setSessionAttachment(RpcInvocation invocation) {
        if (LoginUtils.getCurrentUser() != null) {
            Long userId = LoginUtils.getCurrentUserId();
            String sessionId = LoginUtils.getSessionId();
            log.debug("attach rpc sessionId:{}, userId:{}", sessionId, userId);
            invocation.setAttachment("sessionId", sessionId);
            invocation.setAttachment("userId", String.valueOf(userId));
        }
    }
}
