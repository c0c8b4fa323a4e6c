/*
 * At startup this loader registers the server as a ZooKeeper node named from
 * ABILITY_OPERATE_SERVER, the local IP and server.port. It then fetches every hot-load class code
 * from the hotLoad controller, passes each one to IBmgHotLoadSV.hotLoad, and reports a per-key "1"
 * or "0" plus an online flag back to the controller. The node name is stored in the
 * abilityOperateServer.node system property, where ProcessRunZkClientSVImpl.handle reads it later.
 * A ZooKeeper monitor is started on the node as the last step.
 */
package com.ai.bmg.bcof.cmpt.boot.hotload.init;

import com.ai.bmg.bcof.cmpt.boot.hotload.client.BmgControllerEnum;
import com.ai.bmg.bcof.cmpt.boot.hotload.client.RestTemplateClient;
import com.ai.bmg.bcof.cmpt.boot.hotload.service.impl.BmgHotLoadSVImpl;
import com.ai.bmg.bcof.cmpt.boot.hotload.service.interfaces.IBmgHotLoadSV;
import com.ai.bmg.bcof.engine.context.BcofContext;
import com.ai.bmg.zk.api.ZkClientMonitor;
import com.ai.bmg.zk.api.ZkCommands;
import com.ai.bmg.zk.core.BmgZKFactory;
import com.ai.bmg.zk.core.BmgZKMonitorFactory;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行流程加载器（把服务流代码热加载到JVM中）
 *
 */
public class ProcessRunJVMLoader extends AbstractInitLoader {
    private static final Logger log = LoggerFactory.getLogger(ProcessRunJVMLoader.class);

    private static String node_prefix = "ABILITY_OPERATE_SERVER";

    private IBmgHotLoadSV bmgHotLoadSV = new BmgHotLoadSVImpl();



    @Override
    void load(String type) throws Exception {
        log.info("ProcessRunJVMLoader.load--{}abilityOperateServer准备开启jvm-process热加载进程...");
        ZkCommands zkCommands = BmgZKFactory.getInstance();

        InetAddress address = InetAddress.getLocalHost();
        String ip = address.getHostAddress();
        String port = BcofContext.ContextFactory.getContext().getProperty("server.port");
        String node = node_prefix + "_" + ip + ":" + port;
        // Must be set in this JVM before any handle call, because ProcessRunZkClientSVImpl takes
        // the node name only from this property.
        System.setProperty("abilityOperateServer.node", node);

        // Deleting first removes a node left by an earlier run with the same IP and port before it
        // is registered again.
        zkCommands.delete(node);
        zkCommands.register(node);


        Map<String, String> allHotLoadClassCode = RestTemplateClient.getOne(BmgControllerEnum.hotLoadController, "getAllHotLoadClassCode", null, Map.class);

        // With nothing to load, the controller is not called again and control goes straight to
        // starting the monitor.
        if (null != allHotLoadClassCode && allHotLoadClassCode.size() > 0) {
            Map map = new HashMap();
            map.put("node", node);
            String ret = RestTemplateClient.mod(BmgControllerEnum.hotLoadController, "deleteAllAbilityOpServerHotLoadInfo", map);

            // The online flag is written only when the controller answers "1" to the delete; any
            // other answer skips loading and reporting.
            if ("1".equals(ret)) {
                map = new HashMap();
                map.put("node", node);
                map.put("inkey", "online");
                map.put("value", "true");
                ret = RestTemplateClient.mod(BmgControllerEnum.hotLoadController, "addAbilityOpServerHotLoadInfo", map);
                Map<String, String> hotLoadResult = new HashMap<>();
                hotLoadResult.put("node", node);

                // If writing the online flag did not return "1", no code is loaded and every key
                // is reported as "0".
                if ("1".equals(ret)) {
                    Set<String> allHotLoadClassCodeKeys = allHotLoadClassCode.keySet();
                    for (String key : allHotLoadClassCodeKeys) {
                        String javaBlock = allHotLoadClassCode.get(key);
                        try {
                            bmgHotLoadSV.hotLoad(key, javaBlock);
                            // A sub-node is registered only after hotLoad succeeds for that key.
                            zkCommands.registerSubNode(node, key);
                            hotLoadResult.put(key, "1");
                        } catch (Exception e) {
                            log.error("ProcessRunJVMLoader.load--{}热加载服务流" + key + "的代码块出现异常，直接跳出热加载字节码环节，等待下次热加载过程", e);
                            hotLoadResult.put(key, "0");
                        }
                    }
                } else {
                    Set<String> allHotLoadClassCodeKeys = allHotLoadClassCode.keySet();
                    for (String key : allHotLoadClassCodeKeys) {
                        hotLoadResult.put(key, "0");
                    }
                }

                // Sends the node plus one entry per key, e.g. {node=..., flowA=1, flowB=0}.
                RestTemplateClient.mod(BmgControllerEnum.hotLoadController, "addAbilityOpServerHotLoadInfoMap", hotLoadResult);
            }


        }


        // 创建一个ZkClient监听器
        ZkClientMonitor zkClientMonitor = BmgZKMonitorFactory.getInstance();
        zkClientMonitor.startMonitor(node);
    }


    public static void main(String[] args) {
        try {
            ZkCommands zkCommands = BmgZKFactory.getInstance();
            zkCommands.register(node_prefix + "_" + "10.220.67.119:8920");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
