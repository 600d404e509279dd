package kd.ebg.receipt.common.framework.receipt.mark;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;

/**
 * Marks a field EBConfigBuilder fills: the configuration key (the field name when empty), the kind
 * of value and the default used when nothing is configured.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EBConfigMark {

    String name() default "";

    ConfigDataType dataType() default ConfigDataType.TEXT;

    String defaultValue() default "";

    String[] optionValues() default {};

    boolean required() default false;

    String configName() default "";

    String desc() default "";
}
