package com.syrizo.scrm.token.utils;

import java.net.Proxy;

/**
 * Per-thread context of the calls to WeChat Work's API: the proxy the current corp's app goes
 * out through (null for a direct connection).
 */
public class ServiceContext {

    /**
     * withInitial creates each thread's context on first use, so getContext never returns null. A
     * proxy set on a pooled thread stays there until it is set again.
     */
    private static final ThreadLocal<ServiceContext> CONTEXT = ThreadLocal.withInitial(ServiceContext::new);

    private Proxy proxy;

    public static ServiceContext getContext() {
        return CONTEXT.get();
    }

    public Proxy getProxy() {
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }
}
