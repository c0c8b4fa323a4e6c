/*
 * Compiles a flow's Java source held in a string entirely in memory and hands the bytecode to the
 * shared ExtClassLoader. The source is wrapped as a file object named after the key. The
 * forwarding file manager captures every class file the compiler writes into a byte stream per
 * class name. After a successful compile those streams become a name-to-bytes map for
 * ExtClassLoader.hotLoad, while a failed compile throws with the compiler diagnostics and loads
 * nothing.
 */
package com.ai.bmg.bcof.cmpt.boot.hotload.service.impl;

import com.ai.bmg.bcof.cmpt.boot.hotload.service.interfaces.IBmgHotLoadSV;
import com.ai.bmg.bcof.cmpt.boot.hotload.util.ExtClassLoaderUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务流热加载服务：在内存中编译服务流代码，并加载到ExtClassLoaderUtil的共享类加载器上
 *
 */
public class BmgHotLoadSVImpl implements IBmgHotLoadSV {
    private static final Logger log = LoggerFactory.getLogger(BmgHotLoadSVImpl.class);

    @Override
    public void hotLoad(String key, String javaBlock) throws Exception {
        // On a runtime that ships without javac this returns null, so hot loading needs a JDK.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // Filled by the compiler through openOutputStream, one entry per generated class, so a
        // block with an inner class yields entries such as Flow and Flow$1.
        Map<String, ByteArrayOutputStream> outputs = new HashMap<>();
        JavaFileManager fileManager = new ForwardingJavaFileManager<>(compiler.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8)) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + className + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        // Keyed by the binary class name the compiler passes in, which
                        // ExtClassLoader later uses as the name to define.
                        return outputs.computeIfAbsent(className, name -> new ByteArrayOutputStream());
                    }
                };
            }
        };
        // The URI path ends in key.java, and javac requires a public class to sit in a file of its
        // own name, so key must equal the block's public class name.
        JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + key + JavaFileObject.Kind.SOURCE.extension), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return javaBlock;
            }
        };
        // 未指定类路径时，编译器使用本进程的类路径java.class.path
        if (!compiler.getTask(null, fileManager, diagnostics, null, null, List.of(source)).call()) {
            // call() returns false on any compile error; the diagnostics then carry each message
            // with its position.
            throw new Exception("BmgHotLoadSVImpl.hotLoad--{}服务流" + key + "的代码块编译不通过：" + diagnostics.getDiagnostics());
        }
        // Bytes are collected only after a successful compile, so a block that fails never reaches
        // the class loader.
        Map<String, byte[]> classes = new HashMap<>();
        outputs.forEach((className, output) -> classes.put(className, output.toByteArray()));
        // Names already hot-loaded, for example by an earlier load of the same key, are replaced
        // by these new classes for lookups through the shared loader.
        ExtClassLoaderUtil.getClassLoader().hotLoad(classes);
        log.info("BmgHotLoadSVImpl.hotLoad--{}服务流" + key + "热加载完成：" + classes.keySet());
    }
}
