package com.ai.bmg.zk.api;

/**
 * 替身（stubs/）：代替BMG平台ZooKeeper模块的推送处理接口，实现类登记在META-INF/services中
 *
 */
public interface ZkClientSV {
    /** 处理推送到节点上的数据 */
    void handle(String path) throws Exception;
}
