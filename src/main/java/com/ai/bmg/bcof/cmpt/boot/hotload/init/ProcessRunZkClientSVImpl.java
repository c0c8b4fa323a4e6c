/*
 * Reacts to ZooKeeper notifications by reloading hot-load class code. A path of "all" reloads
 * every key the hotLoad controller returns; any other path is treated as a single key and reloaded
 * alone. Results go back to the controller under the node name that ProcessRunJVMLoader stored in
 * the abilityOperateServer.node system property, so that loader must run first in the same JVM.
 * Unlike the startup path, no ZooKeeper sub-nodes are registered here.
 */
package com.ai.bmg.bcof.cmpt.boot.hotload.init;

import com.ai.bmg.bcof.cmpt.boot.hotload.client.BmgControllerEnum;
import com.ai.bmg.bcof.cmpt.boot.hotload.client.RestTemplateClient;
import com.ai.bmg.bcof.cmpt.boot.hotload.service.impl.BmgHotLoadSVImpl;
import com.ai.bmg.bcof.cmpt.boot.hotload.service.interfaces.IBmgHotLoadSV;
import com.ai.bmg.zk.api.ZkClientSV;
import com.ai.bmg.zk.core.BmgZKFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessRunZkClientSVImpl implements ZkClientSV {
    private static final Logger log = LoggerFactory.getLogger(ProcessRunZkClientSVImpl.class);

    private IBmgHotLoadSV bmgHotLoadSV = new BmgHotLoadSVImpl();

    @Override
    public void handle(String path) throws Exception {
        // Null if ProcessRunJVMLoader.load has not run in this JVM; results are then reported with
        // a null node.
        String node = System.getProperty("abilityOperateServer.node");
        BmgZKFactory.getInstance();
        // Repeats the startup sequence: clear this node's records, set online=true, hotLoad each
        // key, then send a key-to-"1"/"0" map.
        if ("all".equals(path)) {
            log.info("ProcessRunJVMLoader.load--{}path=all，准备加载全量的服务流数据...");
            Map<String, String> allHotLoadClassCode = RestTemplateClient.getOne(BmgControllerEnum.hotLoadController, "getAllHotLoadClassCode", null, Map.class);

            if (null != allHotLoadClassCode && allHotLoadClassCode.size() > 0) {
                Map map = new HashMap();
                map.put("node", node);
                String ret = RestTemplateClient.mod(BmgControllerEnum.hotLoadController, "deleteAllAbilityOpServerHotLoadInfo", map);
                // Any delete answer other than "1" ends the all branch without loading or
                // reporting.
                if ("1".equals(ret)) {
                    map = new HashMap();
                    map.put("node", node);
                    map.put("inkey", "online");
                    map.put("value", "true");
                    ret = RestTemplateClient.mod(BmgControllerEnum.hotLoadController, "addAbilityOpServerHotLoadInfo", map);
                    Map<String, String> hotLoadResult = new HashMap<>();
                    hotLoadResult.put("node", node);
                    if ("1".equals(ret)) {
                        Set<String> allHotLoadClassCodeKeys = allHotLoadClassCode.keySet();
                        for (String key : allHotLoadClassCodeKeys) {
                            String javaBlock = allHotLoadClassCode.get(key);
                            try {
                                bmgHotLoadSV.hotLoad(key, javaBlock);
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
                    RestTemplateClient.mod(BmgControllerEnum.hotLoadController, "addAbilityOpServerHotLoadInfoMap", hotLoadResult);
                }
            }
            log.info("ProcessRunJVMLoader.load--{}path=all，加载全量的服务流数据结束!");
            return;
        }
        log.info("ProcessRunJVMLoader.load--{}path=" + path + "，加载单一的服务流数据...");
        Map param = new HashMap();
        param.put("key", path);
        // The path is used as the key exactly as received, e.g. Ability_rule_sec_V1_AIProcess. A
        // null or empty answer means nothing is loaded.
        String javaBlock = RestTemplateClient.getOne(BmgControllerEnum.hotLoadController, "getHotLoadClassCode", param, String.class);


        Map<String, String> hotLoadResult = new HashMap<>();
        hotLoadResult.put("node", node);
        hotLoadResult.put("inkey", path);
        // Starts as failure, so both a missing code block and a hotLoad exception report "0"; only
        // a successful hotLoad changes it to "1".
        hotLoadResult.put("value", "0");
        if (StringUtils.isNotEmpty(javaBlock)) {
            try {
                bmgHotLoadSV.hotLoad(path, javaBlock);
                hotLoadResult.put("inkey", path);
                hotLoadResult.put("value", "1");
            } catch (Exception e) {
                log.error("ProcessRunZkClientSVImpl.handle--{}热加载服务流" + path + "的代码块出现异常，等待下次热加载过程", e);
            }
        }
        // Uses the same call that writes the online flag at startup, but with the flow key as
        // inkey, e.g. {node=..., inkey=flowA, value=1}.
        RestTemplateClient.mod(BmgControllerEnum.hotLoadController, "addAbilityOpServerHotLoadInfo", hotLoadResult);


        log.info("ProcessRunJVMLoader.load--{}path=" + path + "，加载单一的服务流数据结束!");
    }


    /**
     * Fetches the code block for one fixed key from the controller and prints it.
     */
    public static void main(String[] args) {
        Map param = new HashMap();
        param.put("key", "Ability_rule_sec_V1_AIProcess");
        try {
            String javaBlock = RestTemplateClient.getOne(BmgControllerEnum.hotLoadController, "getHotLoadClassCode", param, String.class);
            System.out.println(javaBlock);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
