/*
 * Registers and binds one boolean property on the registry: a web view's vertical scroll bar flag,
 * read and written reflectively.
 */
package com.apptimize;

import android.webkit.WebView;

// Bindings of web views.
final class WebViewHooks {
    private WebViewHooks() {
    }

    static void install(HookRegistry registry) {
        registry.registerAndBind(Binding.create("verticalScrollBarEnabled", PropertyKind.BOOLEAN, Converters.forType(Boolean.class),
                ReflectiveAccessor.create(WebView.class, Boolean.TYPE, "verticalScrollBarEnabled")));
    }
}
