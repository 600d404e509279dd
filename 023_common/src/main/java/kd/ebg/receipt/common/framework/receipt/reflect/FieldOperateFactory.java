package kd.ebg.receipt.common.framework.receipt.reflect;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.exception.ConfigUnhandleException;

/**
 * Writes a configuration text into a field, converted to the field's type. An empty text leaves a
 * non-String field as it is (a primitive keeps its Java default); a String field gets the text.
 */
public class FieldOperateFactory {

    public static void setFieldValue(Field field, Object obj, String value) {
        Class<?> type = field.getType();
        Object converted;
        if (type == String.class) {
            converted = value;
        } else {
            if (EBGStringUtils.isEmpty(value)) {
                return;
            }
            String text = value.trim();
            try {
                converted = convert(type, text);
            } catch (RuntimeException e) {
                throw new ConfigUnhandleException(String.format(ResManager.loadKDString("配置项%1$s的值%2$s无法转换为%3$s。",
                        "FieldOperateFactory_0", "ebg-receipt-common"), field.getName(), value, type.getSimpleName()), e);
            }
            if (converted == null) {
                throw new ConfigUnhandleException(String.format(ResManager.loadKDString("配置项%1$s的类型%2$s不支持。",
                        "FieldOperateFactory_1", "ebg-receipt-common"), field.getName(), type.getName()));
            }
        }
        try {
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            field.set(obj, converted);
        } catch (IllegalAccessException e) {
            throw new ConfigUnhandleException(e);
        }
    }

    private static Object convert(Class<?> type, String text) {
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(text);
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(text);
        }
        if (type == Boolean.class || type == boolean.class) {
            return "true".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text) || "1".equals(text);
        }
        if (type == Double.class || type == double.class) {
            return Double.valueOf(text);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == LocalDate.class) {
            return text.length() == 8 ? LocalDate.parse(text, DateTimeFormatter.BASIC_ISO_DATE) : LocalDate.parse(text);
        }
        if (type == LocalDateTime.class) {
            return LocalDateTime.parse(text.replace(' ', 'T'));
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(text)) {
                    return constant;
                }
            }
            throw new IllegalArgumentException(text);
        }
        return null;
    }
}
