/*
 * Base class for the hot-load loaders. Each subclass implements load(type) and can use three
 * shared pieces: the configured import directory, a permission helper that only acts on existing
 * regular files, and a helper that passes a list of jar paths to ExtClassLoaderUtil.
 */
package com.ai.bmg.bcof.cmpt.boot.hotload.init;

import com.ai.bmg.bcof.cmpt.boot.hotload.util.ExtClassLoaderUtil;
import com.ai.bmg.bcof.cmpt.boot.hotload.util.FileUtil;
import com.ai.bmg.bcof.engine.context.BcofContext;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 抽象初始化加载器
 *
 */
public abstract class AbstractInitLoader {
    /**
     *  服务流热加载目录地址
     */
    protected final String processRunJarPath = BcofContext.ContextFactory.getContext().getProperty("bp.process.import.path");
    private static final Log log = LogFactory.getLog(AbstractInitLoader.class);

    /**
     * 获取文件的操作权限
     *
     * @param filePath 文件地址
     * @return 文件不存在或为文件夹时返回false
     */
    protected boolean permission(String filePath) throws Exception {
        File file = new File(filePath);

        if (!file.exists()) {
            log.error("AbstractInitLoader.permission--{}给文件赋权出现异常，当前文件不存在!");
            return false;
        }

        if (file.isDirectory()) {
            log.error("AbstractInitLoader.permission--{}给文件赋权出现异常，当前文件" + file.getName() + "为文件夹，本方法不允许赋权给文件夹!");
            return false;
        }
        FileUtil.permission(filePath);

        return true;
    }

    protected boolean loadJar2JVM(List<String> jarFilePath) {
        ExtClassLoaderUtil.loadClasspath(jarFilePath, null);
        return true;
    }

    abstract void load(String type) throws Exception;
}
