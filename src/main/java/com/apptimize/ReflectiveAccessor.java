/*
 * Reads and writes a named property on view objects through reflection, using getter and setter
 * names that are either passed in or built from the property name. Name prefixes and log message
 * formats come from reflectionLiterals, which the static block fills once. Each read or write
 * looks the method up again on the target's runtime class, so no Method object is cached. Failures
 * are logged and swallowed, and readValue returns null in that case. getAccessorMethod instead
 * resolves the setter on the declared view class and lets NoSuchMethodException escape to the
 * caller.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveAccessor<T, V>   implements ViewAdapter<T, V> {
    /* static fields*/
    public static int invocationCount;
    /**
     * Nine entries: 3 and 4 are getter name prefixes, 8 is the setter prefix, and 0–2 and 5–7 are
     * format strings that take the property name and the target's text.
     */
    final private static String[] reflectionLiterals;

    private String getterName;
    private String setterName;
    private String propertyName;
    /**
     * Parameter type used to find the setter, so a primitive property needs the primitive class,
     * such as Integer.TYPE, rather than its boxed class.
     */
    private Class<T> valueType;
    private Class<V> viewClass;

    static {
        // decode the obfuscated string constants
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[9];
        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int index = 0;
            // Each character is XOR-ed with a key chosen by its position modulo 5; for example,
            // position 6 uses the remainder-1 key.
            if (chars.length > 0) do {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 65;
                        break;
                    case 1:
                        key = 98;
                        break;
                    case 2:
                        key = 57;
                        break;
                    case 3:
                        key = 84;
                        break;
                    default:
                        key = 10;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            decoded[slot] = new String(chars).intern();
        }

        reflectionLiterals = decoded;
    }

    public ReflectiveAccessor(Class<V> viewClass, Class<T> valueType, String propertyName, String getterName, String setterName) {
        int flag = ReflectiveAccessor.invocationCount;
        this.viewClass = viewClass;
        this.valueType = valueType;
        this.propertyName = propertyName;
        this.getterName = getterName;
        this.setterName = setterName;
        if(flag != 0) {
            Logger.strictMode = !Logger.strictMode;
        }
    }

    public ReflectiveAccessor(Class<V> viewClass, Class<T> valueType, String propertyName) {
        // The getter name depends on both the value type and the property, while the setter name
        // depends on the property alone.
        this(viewClass, valueType, propertyName, ReflectiveAccessor.accessorName(valueType, propertyName), setterName(propertyName));
    }

    /**
     * Upper-cases only the first character, so "text" becomes "Text". An empty string comes back
     * unchanged, and a null text throws on equals.
     */
    private static String capitalize(String text) {
        if(text.equals("")) {
            return text;
        }
        else {
            return text.substring(0, 1).toUpperCase() + text.substring(1);
        }
    }

    public static <T, V> ReflectiveAccessor<T, V> create(Class<V> viewClass, Class<T> valueType, String propertyName) {
        return new ReflectiveAccessor<>(viewClass, valueType, propertyName);
    }

    public static <T, V> ReflectiveAccessor<T, V> create(Class<V> viewClass, Class<T> valueType, String propertyName, String getterName, String setterName) {
        return new ReflectiveAccessor<>(viewClass, valueType, propertyName, getterName, setterName);
    }

    /**
     * Boolean and boolean both switch to prefix index 4; every other type keeps index 3.
     */
    private static <T> String accessorName(Class<T> type, String property) {
        String name = reflectionLiterals[3] + ReflectiveAccessor.capitalize(property);
        if(type == Boolean.class) {
            name = reflectionLiterals[4] + ReflectiveAccessor.capitalize(property);
        }

        if(type == Boolean.TYPE) {
            name = reflectionLiterals[4] + ReflectiveAccessor.capitalize(property);
        }

        return name;
    }

    private Method findGetter(Class<?> type) throws NoSuchMethodException {
        // Class.getMethod finds only public methods, inherited ones included, and here only those
        // with no parameters.
        return type.getMethod(this.getterName);
    }

    private Method findSetter(Class<?> type) throws NoSuchMethodException {
        // The parameter type must equal valueType exactly; getMethod does not match a subclass or
        // the boxed or primitive counterpart.
        return type.getMethod(this.setterName, this.valueType);
    }

    @Override
    public Method getAccessorMethod() throws NoSuchMethodException {
        // Resolved on the declared viewClass, not a runtime subclass, so a setter that only a
        // subclass declares is not found here.
        return this.findSetter(this.getViewClass());
    }

    @Override
    public Class<V> getViewClass() {
        return this.viewClass;
    }

    private static <T> String setterName(String property) {
        return reflectionLiterals[8] + ReflectiveAccessor.capitalize(property);
    }

    @Override
    public T readValue(V target) {
        try {
            // The cast is unchecked, so a getter returning some other type fails only where the
            // caller uses the result.
            return (T) this.findGetter(target.getClass()).invoke(target);
        }
        catch(NoSuchMethodException e) {
            Logger.logInfoForced(HookRegistry.TAG, String.format(reflectionLiterals[5], this.propertyName, target.toString()), e);
        }
        catch(IllegalAccessException e) {
            Logger.logInfoForced(HookRegistry.TAG, String.format(reflectionLiterals[6], this.propertyName, target.toString()), e);
        }
        catch(InvocationTargetException e) {
            Logger.logInfoForced(HookRegistry.TAG, String.format(reflectionLiterals[7], this.propertyName, target.toString()), e);
        }

        // Reached only after one of the three logged failures. A null result can also come from a
        // getter that itself returned null.
        return null;
    }

    @Override
    public void writeValue(V target, T value) {
        try {
            // A null target throws NullPointerException from getClass before any lookup, and this
            // method does not catch it.
            this.findSetter(target.getClass()).invoke(target, value);
        }
        catch(NoSuchMethodException e) {
            Logger.logInfoForced(HookRegistry.TAG, String.format(reflectionLiterals[0], this.propertyName, target.toString()), e);
        }
        catch(IllegalAccessException e) {
            Logger.logInfoForced(HookRegistry.TAG, String.format(reflectionLiterals[1], this.propertyName, target.toString()), e);
        }
        catch(InvocationTargetException e) {
            Logger.logInfoForced(HookRegistry.TAG, String.format(reflectionLiterals[2], this.propertyName, target.toString()), e);
        }

        if(Logger.strictMode) {
            ++ReflectiveAccessor.invocationCount;
        }
    }
}
