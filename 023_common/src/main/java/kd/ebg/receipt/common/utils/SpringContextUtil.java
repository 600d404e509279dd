/*
 * getBean returns one cached instance per class and builds a missing one in create under a single
 * lock. create calls getBean again for each plain constructor parameter and each @Autowired field,
 * so a dependency graph is built depth-first on the calling thread. Each bean is stored only once
 * it is fully built.
 */
package kd.ebg.receipt.common.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.ConfigurationUtil;
import kd.ebg.egf.common.annotation.Autowired;
import kd.ebg.egf.common.annotation.Value;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * A small lazy bean container: one singleton per class, built on first request through its
 * constructor. A {@code List<X>} parameter receives every implementation of X listed in
 * META-INF/services/&lt;X's name&gt; (java.util.ServiceLoader), any other parameter the bean of its
 * class. Then @Autowired fields are set by class, @Value("${key}") text fields from the
 * configuration (empty when unset), and the @PostConstruct methods run.
 */
public class SpringContextUtil {

    private static final Map<Class<?>, Object> SINGLETONS = new ConcurrentHashMap<>();

    public static <T> T getBean(Class<T> type) {
        Object bean = SINGLETONS.get(type);
        if (bean != null) {
            return type.cast(bean);
        }
        // Checked again under the lock in case another thread stored the bean meanwhile; the
        // monitor is reentrant, so create's nested getBean calls on this thread pass straight
        // through.
        synchronized (SINGLETONS) {
            bean = SINGLETONS.get(type);
            if (bean == null) {
                bean = create(type);
                // If create throws, nothing is stored and the next call builds the bean again.
                SINGLETONS.put(type, bean);
            }
            return type.cast(bean);
        }
    }

    private static Object create(Class<?> type) {
        try {
            // Injection follows the first constructor that getDeclaredConstructors returns, so a
            // bean class should declare only one.
            Constructor<?> constructor = type.getDeclaredConstructors()[0];
            Type[] parameterTypes = constructor.getGenericParameterTypes();
            Object[] args = new Object[parameterTypes.length];
            for (int i = 0; i < args.length; i++) {
                // Any parameterized type is read as a list of the service implementations of its
                // first type argument; these are new objects for each bean, not singletons from
                // the map.
                if (parameterTypes[i] instanceof ParameterizedType) {
                    List<Object> implementations = new ArrayList<>();
                    ServiceLoader.load((Class<?>) ((ParameterizedType) parameterTypes[i]).getActualTypeArguments()[0])
                            .forEach(implementations::add);
                    args[i] = implementations;
                } else {
                    args[i] = getBean((Class<?>) parameterTypes[i]);
                }
            }
            constructor.setAccessible(true);
            Object bean = constructor.newInstance(args);
            for (Field field : type.getDeclaredFields()) {
                field.setAccessible(true);
                if (field.isAnnotationPresent(Autowired.class)) {
                    field.set(bean, getBean(field.getType()));
                } else if (field.isAnnotationPresent(Value.class)) {
                    // The value must have the form "${key}": the two leading characters and the
                    // last one are cut, so "${a.b}" reads the key a.b; the field must hold a
                    // String.
                    String key = field.getAnnotation(Value.class).value();
                    field.set(bean, ConfigurationUtil.getString(key.substring(2, key.length() - 1), ""));
                }
            }
            // Runs after every field is set, so init methods can use injected and configured
            // values.
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(PostConstruct.class)) {
                    method.setAccessible(true);
                    method.invoke(bean);
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("创建对象%s失败。", "SpringContextUtil_0",
                    "ebg-receipt-common"), type.getName()), e);
        }
    }
}
