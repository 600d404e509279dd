package kd.ebg.egf.common.utils.file;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stand-in for the gateway framework's reflective property reader, used to match requests against
 * routing rules by property name.
 */
public final class FieldUtils {

    private FieldUtils() {
    }

    /**
     * Value of the property {@code name} of {@code target}: its getter or field (own or inherited);
     * if the object has no such property, the same lookup in its request header ({@code getHeader()}).
     * Null when neither has it.
     */
    public static Object getFieldValue(Object target, String name) {
        if (target == null || name == null || name.isEmpty()) {
            return null;
        }
        Object[] found = read(target, name);
        if (found != null) {
            return found[0];
        }
        Object[] header = read(target, "header");
        if (header != null && header[0] != null) {
            Object[] inHeader = read(header[0], name);
            if (inHeader != null) {
                return inHeader[0];
            }
        }
        return null;
    }

    /** {value} when the object has the property, null when it has not. */
    private static Object[] read(Object target, String name) {
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : new String[] {"get" + suffix, "is" + suffix}) {
            try {
                Method method = target.getClass().getMethod(getter);
                return new Object[] {method.invoke(target)};
            } catch (NoSuchMethodException e) {
                // try the next form
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot read " + name + " of " + target.getClass().getName(), e);
            }
        }
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return new Object[] {field.get(target)};
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("cannot read " + name + " of " + type.getName(), e);
            }
        }
        return null;
    }
}
