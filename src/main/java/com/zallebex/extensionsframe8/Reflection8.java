package com.zallebex.extensionsframe8;

import java.lang.reflect.Method;

public final class Reflection8 {

    private Reflection8() {}

    /**
     * Calls a public method without arguments by name, for methods an older API level may lack.
     */
    public static class MethodBuilder {

        private final Object target;
        private final String methodName;

        public MethodBuilder(Object target, String methodName) {
            this.target = target;
            this.methodName = methodName;
        }

        public Object execute() throws Exception {
            // getMethod finds only public methods, inherited ones too. An absent method throws
            // NoSuchMethodException out of execute.
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        }
    }
}
