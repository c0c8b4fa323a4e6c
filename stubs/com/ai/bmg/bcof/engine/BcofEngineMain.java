/*
 * Calls load, then blocks forever.
 */
package com.ai.bmg.bcof.engine;

import com.ai.bmg.bcof.cmpt.boot.hotload.init.InitJarFactory;

/**
 * 替身（stubs/）：代替BCOF引擎启动热加载组件，调用InitJarFactory.load(type)后常驻，以处理ZooKeeper的推送
 * 用法：BcofEngineMain [type]
 */
public class BcofEngineMain {
    public static void main(String[] args) throws Exception {
        InitJarFactory.load(args.length > 0 ? args[0] : null);
        Thread.currentThread().join();
    }
}
