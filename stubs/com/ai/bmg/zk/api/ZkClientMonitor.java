package com.ai.bmg.zk.api;

/**
 * 替身（stubs/）：代替BMG平台ZooKeeper模块的节点监听接口
 *
 */
public interface ZkClientMonitor {
    /** 监听节点数据，每次被设置时把数据交给注册的每个ZkClientSV */
    void startMonitor(String node) throws Exception;
}
