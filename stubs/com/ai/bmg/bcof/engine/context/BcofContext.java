/*
 * Settings come from same-named system properties first, else bcof.properties on the classpath.
 */
package com.ai.bmg.bcof.engine.context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 替身（stubs/）：代替BCOF引擎的上下文，配置项取同名的-D系统属性，否则取配置文件bcof.properties
 *
 */
public class BcofContext {
    private final Properties settings = new Properties();

    private BcofContext() {
        try (InputStream in = BcofContext.class.getResourceAsStream("/bcof.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("BcofContext--{}读取bcof.properties出现异常", e);
        }
    }

    public String getProperty(String name) {
        return System.getProperty(name, settings.getProperty(name));
    }

    public static class ContextFactory {
        private static final BcofContext context = new BcofContext();

        public static BcofContext getContext() {
            return context;
        }
    }
}
