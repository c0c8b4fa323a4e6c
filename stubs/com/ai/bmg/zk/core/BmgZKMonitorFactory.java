/*
 * Persistently watches the node under /bcof; each data change rereads it and passes its UTF-8 text
 * in turn to the ZkClientSV implementations ServiceLoader finds.
 */
package com.ai.bmg.zk.core;

import com.ai.bmg.zk.api.ZkClientMonitor;
import com.ai.bmg.zk.api.ZkClientSV;

import java.nio.charset.StandardCharsets;
import java.util.ServiceLoader;

import org.apache.zookeeper.AddWatchMode;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替身（stubs/）：代替BMG平台ZooKeeper模块的节点监听，用BmgZKFactory的连接持久监听节点，
 * 数据每被设置一次，就交给META-INF/services中登记的每个ZkClientSV
 *
 */
public class BmgZKMonitorFactory implements ZkClientMonitor {
    private static final Logger log = LoggerFactory.getLogger(BmgZKMonitorFactory.class);

    private static final BmgZKMonitorFactory instance = new BmgZKMonitorFactory();

    public static BmgZKMonitorFactory getInstance() {
        return instance;
    }

    @Override
    public void startMonitor(String node) throws Exception {
        BmgZKFactory factory = BmgZKFactory.getInstance();
        String path = BmgZKFactory.path(node);
        factory.zk.addWatch(path, event -> {
            if (event.getType() != Watcher.Event.EventType.NodeDataChanged) {
                return;
            }
            try {
                String data = new String(factory.zk.getData(path, false, null), StandardCharsets.UTF_8);
                for (ZkClientSV zkClientSV : ServiceLoader.load(ZkClientSV.class)) {
                    zkClientSV.handle(data);
                }
            } catch (Exception e) {
                log.error("BmgZKMonitorFactory.startMonitor--{}处理节点" + path + "的推送出现异常", e);
            }
        }, AddWatchMode.PERSISTENT);
    }
}
