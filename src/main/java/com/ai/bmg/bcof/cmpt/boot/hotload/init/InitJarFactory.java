/*
 * Picks one hot-load loader from the process.hotload.type property and exposes a static load(type)
 * that forwards to it. The loader set is filled in the static block before the singleton is
 * created, so BcofContext must already serve properties when this class is first touched.
 */
package com.ai.bmg.bcof.cmpt.boot.hotload.init;

import com.ai.bmg.bcof.engine.context.BcofContext;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

/**
 * 加载器工厂，根据配置的服务流存放方式加载服务流或把服务流加载到JVM
 *
 */
public class InitJarFactory {
    private static final Log log = LogFactory.getLog(InitJarFactory.class);

    private static InitJarFactory _instance = null;

    private static Set<AbstractInitLoader> loaderSet = new HashSet<>();

    static {
        initLoaders();
        _instance = new InitJarFactory();

    }

    private InitJarFactory() {
    }

    public static InitJarFactory getInstance() {
        if (_instance == null) {
            synchronized (InitJarFactory.class) {
                if (_instance == null)
                    _instance = new InitJarFactory();
            }
        }
        return _instance;
    }


    private static void initLoaders() {
        String hotloadType = BcofContext.ContextFactory.getContext().getProperty("process.hotload.type");
        // An unset, empty or "jvm" value selects ProcessRunJVMLoader, and any other value selects
        // ProcessRunJarLoader. Since this runs once, the set holds exactly one loader.
        if (StringUtils.isEmpty(hotloadType) || "jvm".equals(hotloadType)) {
            loaderSet.add(new ProcessRunJVMLoader());
        } else {
            loaderSet.add(new ProcessRunJarLoader());
        }

    }

    /**
     * Static, so it needs no getInstance call; type reaches each loader unchanged.
     */
    public static void load(String type) throws Exception {
        for (AbstractInitLoader loader : loaderSet) {
            loader.load(type);
        }
    }
}
