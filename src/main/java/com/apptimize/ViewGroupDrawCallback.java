package com.apptimize;

import java.lang.reflect.Method;

// After a (container, position) method made a page: remembers the page's position.
class ViewGroupDrawCallback extends ReflectiveCallback {
    final ViewHooker hooker;

    ViewGroupDrawCallback(ViewHooker hooker) {
        this.hooker = hooker;
    }

    @Override
    public void invokeWithExtra(Method method, Object receiver, Object[] args, Object page) {
        if (page != null && args != null && args.length > 1 && args[1] instanceof Integer) {
            hooker.pagePositions.put(page, (Integer) args[1]);
        }
    }
}
