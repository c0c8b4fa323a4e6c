package com.ai.bmg.zk.api;

/**
 * 替身（stubs/）：代替BMG平台ZooKeeper模块的节点操作接口
 *
 */
public interface ZkCommands {
    /** 创建持久节点，已存在时不做处理 */
    void register(String node) throws Exception;

    /** 在节点下创建子节点key */
    void registerSubNode(String node, String key) throws Exception;

    /** 删除节点及其子节点，不存在时不做处理 */
    void delete(String node) throws Exception;
}
