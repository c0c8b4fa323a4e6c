/*
 * Lazily opens one ZooKeeper connection to bmg.zk.address and creates persistent open-ACL nodes
 * under /bcof, ignoring existing ones; delete removes a subtree only if present.
 */
package com.ai.bmg.zk.core;

import com.ai.bmg.bcof.engine.context.BcofContext;
import com.ai.bmg.zk.api.ZkCommands;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * 替身（stubs/）：代替BMG平台ZooKeeper模块的节点操作，经Apache ZooKeeper客户端连接配置项bmg.zk.address，
 * 节点都建在根路径/bcof下
 *
 */
public class BmgZKFactory implements ZkCommands {
    static final String ROOT = "/bcof";

    private static BmgZKFactory instance = null;

    final ZooKeeper zk;

    private BmgZKFactory() throws Exception {
        zk = new ZooKeeper(BcofContext.ContextFactory.getContext().getProperty("bmg.zk.address"), 30000, event -> {
        });
        create(ROOT);
    }

    public static synchronized BmgZKFactory getInstance() throws Exception {
        if (instance == null) {
            instance = new BmgZKFactory();
        }
        return instance;
    }

    static String path(String node) {
        return ROOT + "/" + node;
    }

    private void create(String path) throws Exception {
        try {
            zk.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            // 节点已存在
        }
    }

    @Override
    public void register(String node) throws Exception {
        create(path(node));
    }

    @Override
    public void registerSubNode(String node, String key) throws Exception {
        create(path(node) + "/" + key);
    }

    @Override
    public void delete(String node) throws Exception {
        if (zk.exists(path(node), false) != null) {
            ZKUtil.deleteRecursive(zk, path(node));
        }
    }
}
