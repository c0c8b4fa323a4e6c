/*
 * Loads service-flow jars from the import directory into the JVM, creating that directory and its
 * bak subdirectory if they are missing. With type "1", every entry in the directory is loaded as
 * is. Otherwise, jars named <code>_V<n>_AIProcess.jar are grouped by code, lower versions are
 * moved into bak, and only the highest version of each code is loaded. Each chosen path goes
 * through permission first, then the whole list goes to loadJar2JVM in a single call.
 */
package com.ai.bmg.bcof.cmpt.boot.hotload.init;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加载服务流的加载器
 *
 */
public class ProcessRunJarLoader extends AbstractInitLoader {

    private static final Logger log = LoggerFactory.getLogger(ProcessRunJarLoader.class);

    @Override
    void load(String type) throws Exception {
        File rootPath = new File(processRunJarPath);
        // If the directory still cannot be created, listFiles below returns null and nothing is
        // loaded.
        if (!rootPath.exists()) {
            rootPath.mkdirs();
        }
        String bakPath = processRunJarPath + File.separator + "bak";
        File bakPathFile = new File(bakPath);

        if (!bakPathFile.exists()) {
            bakPathFile.mkdirs();
        }
        //遍历目录下的所有文件
        File[] subFiles = rootPath.listFiles();
        if (null != subFiles && subFiles.length > 0) {
            // type "1" bypasses version selection and the move to bak.
            if ("1".equals(type)) {
                List<String> jarFiles = new ArrayList<String>();
                //type为1时把当前目录下所有文件直接加载进jvm
                for (File subFile : subFiles) {
                    String subFilePath = subFile.getAbsolutePath();
                    jarFiles.add(subFilePath);
                    super.permission(subFilePath);
                }

                loadJar2JVM(jarFiles);
                return;
            }

            //首先将服务流压缩包里依据同名服务流的不同版本取头版本
            List<File> removeList = new ArrayList<>();
            Map<String, Integer> headVersionMap = new HashMap<String, Integer>();
            Map<String, File> headVersionNameMap = new HashMap<String, File>();
            // Accepts names like order_V3_AIProcess.jar: a code of letters, digits and
            // underscores, then _V, then a version without leading zeros (an optional + is
            // allowed), then _AIProcess.jar. Names that do not match, such as
            // test_AIProcess_V1.jar, are neither loaded nor moved.
            String regex = "^[_a-zA-Z0-9]+[_]V(0|\\+?[1-9][0-9]*)[_]AIProcess\\.jar$";
            for (File subFile : subFiles) {
                String fileName = subFile.getName();
                if (fileName.matches(regex)) {
                    // 找到_V的出现下标
                    int index = fileName.lastIndexOf("_V");
                    String code = fileName.substring(0, index);

                    // 截取版本号
                    String suffix = fileName.substring(index + 2);
                    String version = suffix.replace("_AIProcess.jar", "");
                    // The regex allows versions larger than Integer.MAX_VALUE; for those,
                    // Integer.valueOf throws and the whole load aborts. A version of +5 parses as
                    // 5.
                    int versionInt = Integer.valueOf(version);

                    // 放入map中
                    if (headVersionMap.containsKey(code)) {
                        Integer preVersion = headVersionMap.get(code);
                        // Only a strictly greater version replaces the head. For a_V1 and a_V3 in
                        // either order, a_V3 stays and a_V1 goes to bak. For equal versions such
                        // as a_V2 and a_V+2, the one listed first stays and the other goes to bak.
                        if (preVersion < versionInt) {
                            headVersionMap.put(code, versionInt);
                            removeList.add(headVersionNameMap.get(code));
                            headVersionNameMap.put(code, subFile);
                        } else {
                            removeList.add(subFile);
                        }
                    } else {
                        headVersionMap.put(code, versionInt);
                        headVersionNameMap.put(code, subFile);
                    }
                }

            }

            //将旧版本服务流进行备份
            if (CollectionUtils.isNotEmpty(removeList)) {
                // Old versions are moved before loading, so later runs find only head versions in
                // the root directory.
                for (File file : removeList) {
                    String fileName = file.getName();
                    String newFilePath = bakPath + File.separator + fileName;
                    File newFile = new File(newFilePath);
                    file.renameTo(newFile);
                }

            }


            if (null != headVersionNameMap && headVersionNameMap.size() > 0) {
                List<String> jarFiles = new ArrayList<String>();
                Set<String> sets = headVersionNameMap.keySet();
                // 调用封装类，引入jar包
                for (String key : sets) {
                    String subFilePath = headVersionNameMap.get(key).getAbsolutePath();
                    jarFiles.add(subFilePath);

                    super.permission(subFilePath);
                }

                // All head-version jars are loaded in one call, in the iteration order of the
                // HashMap keys.
                loadJar2JVM(jarFiles);


            }
        }
    }

    /**
     * Logs which sample names the regex accepts and how they split into code, suffix and version.
     * Only testNum_V0_AIProcess.jar and test33_V1_AIProcess.jar match.
     */
    public static void main(String[] args) {
        String regex = "^[_a-zA-Z0-9]+[_]V(0|\\+?[1-9][0-9]*)[_]AIProcess\\.jar$";

        List<String> fileList = new ArrayList<>();
        fileList.add("testNum_AIProcess_V0.jar");
        fileList.add("testNum_V0_AIProcess.jar");
        fileList.add("test33_AIProcess_V1.jar");
        fileList.add("test33_V1_AIProcess.jar");
        fileList.add("test33_AIProcess.jar");
        fileList.add("test33_3V1_AIProcess.jar");
        fileList.add("test33_V_AIProcess.jar");

        for (String fileName : fileList) {
            if (fileName.matches(regex)) {
                log.error(fileName);
                // 找到_V的出现下标
                int index = fileName.lastIndexOf("_V");
                String code = fileName.substring(0, index);

                // 截取版本号
                String suffix = fileName.substring(index + 2);
                String version = suffix.replace("_AIProcess.jar", "");
                log.error(code);
                log.error(suffix);
                log.error(version);
            }
        }


    }
}
