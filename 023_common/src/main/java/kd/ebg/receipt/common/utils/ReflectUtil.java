package kd.ebg.receipt.common.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * Finds implementations of a type the way the modules register them: every class named in a
 * META-INF/services/&lt;type name&gt; file on the class path.
 */
public class ReflectUtil {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReflectUtil.class);

    /**
     * The registered classes assignable to the type, in class path order, without instantiating
     * them. Names that cannot be loaded are logged and skipped; never null.
     */
    public static Set<Class<?>> getSubTypesOf(Class<?> type) {
        Set<Class<?>> result = new LinkedHashSet<>();
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = ReflectUtil.class.getClassLoader();
        }
        try {
            Enumeration<URL> resources = classLoader.getResources("META-INF/services/" + type.getName());
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                try (InputStream in = url.openStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int comment = line.indexOf('#');
                        String name = (comment >= 0 ? line.substring(0, comment) : line).trim();
                        if (name.isEmpty()) {
                            continue;
                        }
                        try {
                            Class<?> clazz = Class.forName(name, false, classLoader);
                            if (type.isAssignableFrom(clazz) && clazz != type) {
                                result.add(clazz);
                            }
                        } catch (Throwable e) {
                            logger.warn("无法加载实现类：" + name, e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("读取实现类注册文件失败：" + type.getName(), e);
        }
        return result;
    }
}
