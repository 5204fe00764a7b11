/*
 * Stand-in for the system WebView's support-library glue (part of the WebView, a host program that is
 * not rebuilt). androidx.webkit loads this class from the WebView's class loader and asks
 * createWebViewProviderFactory() for the provider factory. It answers only what androidx.webkit calls
 * on ghost mode's paths: the supported features, PROXY_OVERRIDE among them, and a proxy controller
 * that keeps the rules it is handed and clears them, then runs the listener on the given executor.
 */
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;
import java.util.concurrent.Executor;

public final class SupportLibReflectionUtil {
    private SupportLibReflectionUtil() {}

    /** The features of this WebView; empty stands for a WebView too old for proxy override. */
    public static volatile String[] features = {"PROXY_OVERRIDE:3"};
    /** The proxy rules in force, {scheme filter, proxy url} each, or null when there is no override. */
    public static volatile String[][] proxyRules;

    public static InvocationHandler createWebViewProviderFactory() {
        InvocationHandler proxyController = (proxy, method, args) -> {
            switch (method.getName()) {
                case "setProxyOverride":
                    proxyRules = (String[][]) args[0];
                    ((Executor) args[3]).execute((Runnable) args[2]);
                    return null;
                case "clearProxyOverride":
                    proxyRules = null;
                    ((Executor) args[1]).execute((Runnable) args[0]);
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures": return features;
                case "getProxyController": return proxyController;
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
    }
}
