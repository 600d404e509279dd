package kd.ebg.receipt.common.framework.receipt.mark;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;

/**
 * Marks a class EBConfigBuilder can fill: which kind of configuration it is and, for types not
 * based on the context, the bank version it belongs to.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EBConfigMarkType {

    ConfigType configType();

    String bankVersionID() default "";
}
