package kd.ebg.receipt.common.framework.receipt.parse;

import com.google.common.collect.Maps;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;

import kd.ebg.egf.common.annotation.Component;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.utils.ReflectUtil;

/**
 * Receipt file-name parsers by bank version. A bank module registers its parser by listing the
 * class in META-INF/services/kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo; the
 * parser's getBankVersion() says which version it serves.
 */
@Component
public class FileParserRegister {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(FileParserRegister.class);

    // bank version id -> parser class
    private final Map<String, Class<? extends IFileInfo>> parserMap = Maps.newConcurrentMap();

    public FileParserRegister() {
        Set<Class<?>> classes = ReflectUtil.getSubTypesOf(IFileInfo.class);
        for (Class<?> clazz : classes) {
            if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends IFileInfo> parserClass = (Class<? extends IFileInfo>) clazz;
                register(parserClass.newInstance().getBankVersion(), parserClass);
            } catch (Throwable e) {
                logger.warn("回单文件解析器加载失败：" + clazz.getName(), e);
            }
        }
    }

    /**
     * A later parser for the same version replaces the earlier one.
     */
    public void register(String bankVersion, Class<? extends IFileInfo> parserClass) {
        if (bankVersion == null || parserClass == null) {
            return;
        }
        parserMap.put(bankVersion.toUpperCase(), parserClass);
        logger.info("注册回单文件解析器：{} -> {}", bankVersion, parserClass.getName());
    }

    /**
     * A new parser of the version for the file name, or null when the version has no parser.
     */
    public IFileInfo getFileInfo(String bankVersion, String fileName) {
        if (bankVersion == null) {
            return null;
        }
        Class<? extends IFileInfo> parserClass = parserMap.get(bankVersion.toUpperCase());
        if (parserClass == null) {
            return null;
        }
        try {
            IFileInfo fileInfo = parserClass.newInstance();
            if (fileInfo instanceof AbstractFileParser) {
                ((AbstractFileParser) fileInfo).setFileName(fileName);
            }
            return fileInfo;
        } catch (InstantiationException | IllegalAccessException e) {
            logger.warn("回单文件解析器实例化失败：" + parserClass.getName(), e);
            return null;
        }
    }
}
