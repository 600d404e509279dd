package kd.ebg.receipt.common.framework.receipt.reflect;

import java.lang.reflect.Field;

import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.exception.ConfigUnhandleException;

/**
 * Writes a configuration text into a String, int or Integer field. An empty text leaves an int or
 * Integer field as it is; a String field gets the text.
 */
public class FieldOperateFactory {

    public static void setFieldValue(Field field, Object obj, String value) {
        boolean text = field.getType() == String.class;
        if (!text && EBGStringUtils.isEmpty(value)) {
            return;
        }
        try {
            field.setAccessible(true);
            field.set(obj, text ? value : Integer.valueOf(value));
        } catch (IllegalAccessException e) {
            throw new ConfigUnhandleException(e);
        }
    }
}
