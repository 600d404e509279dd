package kd.ebg.receipt.common.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import kd.bos.util.ConfigurationUtil;
import kd.ebg.egf.common.annotation.Autowired;
import kd.ebg.egf.common.annotation.Value;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * A small lazy bean container: one singleton per type, built on first request.
 * <ul>
 * <li>A concrete class is built through its constructor: the one marked @Autowired, else the only
 * declared one, else the no-argument one, else the one with most parameters. Each parameter is
 * resolved by type: a {@code List<X>} (or Collection) parameter receives every registered
 * implementation of X, a parameter marked @Value a configuration value, any other the bean of its
 * type.</li>
 * <li>Registered implementations of X are the classes listed in META-INF/services/&lt;X's name&gt;,
 * loaded with java.util.ServiceLoader (a listed class that fails to load is logged and skipped);
 * each becomes the singleton of its own class.</li>
 * <li>Then @Autowired fields (of the class and its superclasses) are set by type, a List field
 * like a List parameter, and @Value("${key}") fields from the configuration (ConfigurationUtil,
 * i.e. system properties): "${key:default}" gives the default when the key is unset, otherwise an
 * unset key gives "" (left at the field's Java default for non-text fields).</li>
 * <li>Last, the @PostConstruct methods run (superclass first); only then is the bean handed out to
 * other threads.</li>
 * <li>An interface or abstract class resolves to its first registered implementation.</li>
 * </ul>
 * A constructor cycle fails with an IllegalStateException; a field cycle is resolved with the bean
 * under construction.
 */
public class SpringContextUtil {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(SpringContextUtil.class);

    private static final Map<Class<?>, Object> SINGLETONS = new ConcurrentHashMap<>();

    // beans whose fields or @PostConstruct are still being filled (same thread only)
    private static final Map<Class<?>, Object> EARLY = new ConcurrentHashMap<>();

    // implementations per interface from META-INF/services
    private static final Map<Class<?>, List<?>> REGISTERED = new ConcurrentHashMap<>();

    private static final ThreadLocal<Set<Class<?>>> CONSTRUCTING = ThreadLocal.withInitial(LinkedHashSet::new);

    private static final Object LOCK = new Object();

    /**
     * The singleton of the type, built (with everything it needs) on first request.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(Class<T> type) {
        if (type == null) {
            throw new IllegalArgumentException("bean type is null");
        }
        Object bean = SINGLETONS.get(type);
        if (bean != null) {
            return (T) bean;
        }
        synchronized (LOCK) {
            bean = SINGLETONS.get(type);
            if (bean != null) {
                return (T) bean;
            }
            bean = EARLY.get(type);
            if (bean != null) {
                return (T) bean;
            }
            if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
                List<T> implementations = getBeansOfType(type);
                if (implementations.isEmpty()) {
                    throw new IllegalStateException("no registered implementation of " + type.getName()
                            + " (META-INF/services/" + type.getName() + ")");
                }
                T implementation = implementations.get(0);
                SINGLETONS.putIfAbsent(type, implementation);
                return implementation;
            }
            return create(type);
        }
    }

    /**
     * Every registered implementation of the type (META-INF/services, loaded with ServiceLoader), in
     * class path order; empty when none is registered. Each is also the singleton of its class.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getBeansOfType(Class<T> type) {
        List<?> list = REGISTERED.get(type);
        if (list != null) {
            return (List<T>) list;
        }
        synchronized (LOCK) {
            list = REGISTERED.get(type);
            if (list != null) {
                return (List<T>) list;
            }
            List<T> implementations = new ArrayList<>(8);
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            if (classLoader == null) {
                classLoader = SpringContextUtil.class.getClassLoader();
            }
            Iterator<T> iterator = ServiceLoader.load(type, classLoader).iterator();
            int failures = 0;
            while (true) {
                T implementation;
                try {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    implementation = iterator.next();
                } catch (ServiceConfigurationError e) {
                    // A listed class that cannot be loaded or built is skipped; the others are kept.
                    logger.error("注册的实现类加载失败：" + type.getName() + " - " + e.getMessage(), e);
                    if (++failures > 100) {
                        break;
                    }
                    continue;
                }
                Object existing = SINGLETONS.putIfAbsent(implementation.getClass(), implementation);
                if (existing == null) {
                    initialize(implementation, implementation.getClass());
                    implementations.add(implementation);
                } else {
                    implementations.add((T) existing);
                }
            }
            List<T> result = Collections.unmodifiableList(implementations);
            REGISTERED.put(type, result);
            return result;
        }
    }

    /**
     * Puts a ready object as the singleton of a type (e.g. a host replacing a bean); an existing
     * singleton is replaced.
     */
    public static <T> void registerBean(Class<T> type, T bean) {
        synchronized (LOCK) {
            SINGLETONS.put(type, bean);
        }
    }

    private static <T> T create(Class<T> type) {
        Set<Class<?>> constructing = CONSTRUCTING.get();
        if (!constructing.add(type)) {
            throw new IllegalStateException("constructor cycle: " + constructing + " -> " + type.getName());
        }
        T bean;
        try {
            Constructor<?> constructor = chooseConstructor(type);
            Type[] parameterTypes = constructor.getGenericParameterTypes();
            Object[] args = new Object[parameterTypes.length];
            java.lang.annotation.Annotation[][] annotations = constructor.getParameterAnnotations();
            for (int i = 0; i < parameterTypes.length; i++) {
                Value value = findValue(annotations[i]);
                if (value != null) {
                    args[i] = convert(resolveValue(value.value()), constructor.getParameterTypes()[i]);
                } else {
                    args[i] = resolve(parameterTypes[i], constructor.getParameterTypes()[i]);
                }
            }
            if (!constructor.isAccessible()) {
                constructor.setAccessible(true);
            }
            bean = type.cast(constructor.newInstance(args));
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("cannot create bean " + type.getName() + ": " + e.getTargetException(), e.getTargetException());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("cannot create bean " + type.getName() + ": " + e, e);
        } finally {
            constructing.remove(type);
        }
        EARLY.put(type, bean);
        try {
            initialize(bean, type);
        } finally {
            EARLY.remove(type);
        }
        SINGLETONS.put(type, bean);
        return bean;
    }

    private static Constructor<?> chooseConstructor(Class<?> type) {
        Constructor<?>[] constructors = type.getDeclaredConstructors();
        for (Constructor<?> constructor : constructors) {
            if (constructor.isAnnotationPresent(Autowired.class)) {
                return constructor;
            }
        }
        if (constructors.length == 1) {
            return constructors[0];
        }
        Constructor<?> chosen = null;
        for (Constructor<?> constructor : constructors) {
            if (constructor.getParameterCount() == 0) {
                return constructor;
            }
            if (chosen == null || constructor.getParameterCount() > chosen.getParameterCount()) {
                chosen = constructor;
            }
        }
        if (chosen == null) {
            throw new IllegalStateException("no constructor for bean " + type.getName());
        }
        return chosen;
    }

    /**
     * Field injection and @PostConstruct, superclass first.
     */
    private static void initialize(Object bean, Class<?> type) {
        List<Class<?>> hierarchy = new ArrayList<>(4);
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    if (field.isAnnotationPresent(Autowired.class)) {
                        setField(field, bean, resolve(field.getGenericType(), field.getType()));
                    } else if (field.isAnnotationPresent(Value.class)) {
                        Object value = convert(resolveValue(field.getAnnotation(Value.class).value()), field.getType());
                        if (value != null) {
                            setField(field, bean, value);
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("cannot inject " + c.getName() + "." + field.getName(), e);
                }
            }
        }
        for (Class<?> c : hierarchy) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(PostConstruct.class) && method.getParameterCount() == 0) {
                    try {
                        if (!method.isAccessible()) {
                            method.setAccessible(true);
                        }
                        method.invoke(bean);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException("@PostConstruct of " + c.getName() + " failed: " + e.getTargetException(),
                                e.getTargetException());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("@PostConstruct of " + c.getName() + " failed", e);
                    }
                }
            }
        }
    }

    private static void setField(Field field, Object bean, Object value) throws IllegalAccessException {
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }
        field.set(bean, value);
    }

    /**
     * A List/Collection of X gets every registered X; anything else the bean of its type.
     */
    private static Object resolve(Type genericType, Class<?> rawType) {
        if ((rawType == List.class || rawType == Collection.class) && genericType instanceof ParameterizedType) {
            Type argument = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            Class<?> elementType = toClass(argument);
            if (elementType == null) {
                throw new IllegalStateException("cannot resolve element type of " + genericType);
            }
            return new ArrayList<>(getBeansOfType(elementType));
        }
        return getBean(rawType);
    }

    private static Class<?> toClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return toClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof java.lang.reflect.WildcardType) {
            Type[] upper = ((java.lang.reflect.WildcardType) type).getUpperBounds();
            return upper.length > 0 ? toClass(upper[0]) : null;
        }
        return null;
    }

    private static Value findValue(java.lang.annotation.Annotation[] annotations) {
        for (java.lang.annotation.Annotation annotation : annotations) {
            if (annotation instanceof Value) {
                return (Value) annotation;
            }
        }
        return null;
    }

    /**
     * "${key}" or "${key:default}" from the configuration; any other text is taken literally.
     * An unset key without default gives "".
     */
    static String resolveValue(String expression) {
        if (expression == null) {
            return "";
        }
        String expr = expression.trim();
        if (!expr.startsWith("${") || !expr.endsWith("}")) {
            return expr;
        }
        String body = expr.substring(2, expr.length() - 1);
        String key = body;
        String defaultValue = "";
        int colon = body.indexOf(':');
        if (colon >= 0) {
            key = body.substring(0, colon);
            defaultValue = body.substring(colon + 1);
        }
        String value = ConfigurationUtil.getString(key.trim());
        if (value == null || value.isEmpty()) {
            value = System.getProperty(key.trim());
        }
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * Text for text fields; numbers and booleans parsed; null (field left alone) for empty text of
     * other types.
     */
    private static Object convert(String text, Class<?> type) {
        if (type == String.class || type == Object.class) {
            return text;
        }
        if (text == null || text.isEmpty()) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text.trim());
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(text.trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text.trim());
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(text.trim());
        }
        throw new IllegalStateException("cannot convert configuration value to " + type.getName());
    }
}
