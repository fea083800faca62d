package com.apptimize;

import java.lang.reflect.Method;

/**
 * The hook dispatcher: starts the loaded hook payload and hooks the methods handed to it.
 */
interface Observer {
    boolean start(boolean disableMediaPipe);

    boolean verify();

    void register(Method method, int argCount, boolean func);
}
