/*
 * Opens a file to reading, writing and execution by every user, since each call passes ownerOnly
 * as false.
 */
package com.ai.bmg.bcof.cmpt.boot.hotload.util;

import java.io.File;

/**
 * 文件工具类
 *
 */
public class FileUtil {
    /**
     * 给文件赋读、写、执行权限
     *
     * @param filePath 文件地址
     */
    public static void permission(String filePath) {
        File file = new File(filePath);
        file.setReadable(true, false);
        file.setWritable(true, false);
        file.setExecutable(true, false);
    }
}
