package com.solvara;

import java.lang.reflect.Method;

/**
 * Fabric Loader applies the mod's mixins; the host stand-in doesn't, so a test calls a mixin's
 * handler as the injected code would, on an instance of the mixin class.
 */
public final class Mixins {
    private Mixins() {
    }

    /**
     * Takes the first declared method with this name and argument count. Overloads of the same
     * arity are not told apart, and inherited methods are not searched. setAccessible reaches
     * private handlers.
     */
    public static Object call(Object mixin, String method, Object... args) throws Exception {
        for (Method candidate : mixin.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                candidate.setAccessible(true);
                return candidate.invoke(mixin, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
