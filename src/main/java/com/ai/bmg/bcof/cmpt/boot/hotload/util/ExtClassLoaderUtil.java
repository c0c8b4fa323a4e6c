/*
 * Holds one process-wide URLClassLoader, whose parent is the loader of this utility class, on
 * which classpath entries and hot-loaded classes are both registered. loadClasspath appends jar or
 * directory URLs to it and, for the shared loader, installs it as the thread's context loader.
 * hotLoad defines compiled classes in a fresh child loader per call and records them by name.
 * findClass serves those records before searching the added URLs, so a later hot load of a name
 * replaces the earlier class for loadClass calls here.
 */
package com.ai.bmg.bcof.cmpt.boot.hotload.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类路径扩展工具：把jar包或class目录加到共享的类加载器上，热加载编译出的类也登记在它上面，都可按类名加载
 *
 */
public class ExtClassLoaderUtil {
    private static final Logger log = LoggerFactory.getLogger(ExtClassLoaderUtil.class);

    /**
     * Created once when this class initializes and returned by every getClassLoader call.
     */
    private static final ExtClassLoader extClassLoader = new ExtClassLoader();

    /**
     * 共享的类加载器，父加载器为应用类加载器
     */
    public static ExtClassLoader getClassLoader() {
        return extClassLoader;
    }

    /**
     * 把jar包或class目录加到类加载器上
     *
     * @param paths  jar包或class目录地址
     * @param loader 类加载器，为null时加到共享的类加载器上，并设为当前线程的上下文类加载器
     */
    public static void loadClasspath(List<String> paths, ExtClassLoader loader) {
        // A null loader selects the shared one, which also decides the context-loader step after
        // the loop.
        ExtClassLoader target = null == loader ? extClassLoader : loader;
        for (String path : paths) {
            try {
                // For an existing directory File.toURI ends the path with a slash, which
                // URLClassLoader needs to read it as a class directory rather than a jar.
                target.addURL(new File(path).toURI().toURL());
            } catch (MalformedURLException e) {
                // A bad path is logged and skipped; the remaining paths are still added.
                log.error("ExtClassLoaderUtil.loadClasspath--{}" + path + "加入类路径出现异常", e);
            }
        }
        if (null == loader) {
            Thread.currentThread().setContextClassLoader(extClassLoader);
        }
    }

    public static class ExtClassLoader extends URLClassLoader {
        /**
         * 热加载的类：类名 -> 类
         */
        private final Map<String, Class<?>> hotLoadClasses = new ConcurrentHashMap<>();

        private ExtClassLoader() {
            // Starts with no URLs; entries arrive only through addURL.
            super(new URL[0], ExtClassLoaderUtil.class.getClassLoader());
        }

        @Override
        public void addURL(URL url) {
            super.addURL(url);
        }

        /**
         * 用一个新的子加载器定义编译出的类并登记，同名的类再次热加载时以新类替换旧类
         *
         * @param classes 类名 -> 字节码
         */
        public void hotLoad(Map<String, byte[]> classes) throws ClassNotFoundException {
            // A fresh child per call, because a loader can define a given name only once. It
            // defines only names in this call's map and hands every other name, including earlier
            // hot-loaded flows, to this loader.
            ClassLoader flowLoader = new ClassLoader(this) {
                @Override
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    byte[] bytes = classes.get(name);
                    if (null == bytes) {
                        return super.loadClass(name, resolve);
                    }
                    // The per-name lock and findLoadedClass return an already defined class, for
                    // example Flow resolved while defining Flow$1 and then requested again by the
                    // loop below.
                    synchronized (getClassLoadingLock(name)) {
                        Class<?> loaded = findLoadedClass(name);
                        return null != loaded ? loaded : defineClass(name, bytes, 0, bytes.length);
                    }
                }
            };
            for (String name : classes.keySet()) {
                // Loading each name eagerly defines the whole block; if one name throws, names
                // registered before it in this loop keep their new classes.
                hotLoadClasses.put(name, flowLoader.loadClass(name));
            }
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // Reached only after the parent loader has failed, per the default delegation in
            // loadClass, so a name the parent can load is never served from this map.
            Class<?> hotLoadClass = hotLoadClasses.get(name);
            return null != hotLoadClass ? hotLoadClass : super.findClass(name);
        }
    }
}
