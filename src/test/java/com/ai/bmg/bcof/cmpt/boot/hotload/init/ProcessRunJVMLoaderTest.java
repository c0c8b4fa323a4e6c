/*
 * Runs InitJarFactory with a null type against an in-process ZooKeeper test server and
 * HotLoadControllerStub, with flow sources written as .java files into a class-wide temporary
 * folder that the stub reads on every request. Tests run in name order and share state. job1
 * creates the node tree and performs the first load, and job4 and job5 rely on those nodes, flows
 * and compiled classes still being in place. Each test checks the stub's recorded hot-load info,
 * classes on the shared ExtClassLoader and child nodes in ZooKeeper.
 */
package com.ai.bmg.bcof.cmpt.boot.hotload.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.bmg.bcof.cmpt.boot.hotload.util.ExtClassLoaderUtil;
import com.ai.bmg.bcof.controller.HotLoadControllerStub;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * 在进程内的ZooKeeper与控制服务替身上，经InitJarFactory按jvm方式启动热加载，再经ZooKeeper推送
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProcessRunJVMLoaderTest {
    /**
     * A class rule so the folder and its flow files survive from one test to the next.
     */
    @ClassRule
    public static TemporaryFolder flows = new TemporaryFolder();

    private static ZooKeeper zk;

    private static String node;

    @BeforeClass
    public static void start() throws Exception {
        TestingServer zkServer = new TestingServer();
        // Set as system properties before the component starts, so its configuration lookups find
        // the test server and stub.
        System.setProperty("bmg.zk.address", zkServer.getConnectString());
        int port;
        // Port 0 lets the operating system pick a free port, which is released here so the stub
        // can bind it right after.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("bmg.controller.url", "http://127.0.0.1:" + port);
        HotLoadControllerStub.main(new String[]{String.valueOf(port), flows.getRoot().getPath()});
        zk = new ZooKeeper(zkServer.getConnectString(), 30000, event -> {
        });
        // The path under which the tests expect the component to register and to receive pushes.
        node = "/bcof/ABILITY_OPERATE_SERVER_" + InetAddress.getLocalHost().getHostAddress() + ":8920";
    }

    private static void flow(String key, String body) throws Exception {
        Files.writeString(Path.of(flows.getRoot().getPath(), key + ".java"), body);
    }

    private static void flow(String key) throws Exception {
        // Calling StringUtils makes the compile depend on commons-lang being on the process
        // classpath, which the in-memory compiler uses by default.
        flow(key, "public class " + key + " { public String toString() { return org.apache.commons.lang.StringUtils.trim(\"" + key + "\"); } }");
    }

    private static Object newFlow(String key) throws Exception {
        return ExtClassLoaderUtil.getClassLoader().loadClass(key).getDeclaredConstructor().newInstance();
    }

    private static Map<String, String> info() {
        // Keyed by the abilityOperateServer.node system property, which this test never sets, so
        // it is expected to be set during the load.
        return HotLoadControllerStub.hotLoadInfo.get(System.getProperty("abilityOperateServer.node"));
    }

    private static void push(String data, Callable<Boolean> done) throws Exception {
        // Version -1 matches any version; the loop then polls every 100 ms, up to 300 times or
        // about 30 seconds, before asserting once more.
        zk.setData(node, data.getBytes(), -1);
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }

    @Test
    public void job1LoadsEveryFlowAndRegistersTheNode() throws Exception {
        // The node tree is created beforehand with a Stale child that the first load is expected
        // to remove.
        zk.create("/bcof", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zk.create(node, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zk.create(node + "/Stale", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        flow("FlowA");
        flow("FlowB");
        // An unterminated class body, so its compile fails and the info is expected to record it
        // as 0 while the others load.
        flow("Broken", "public class Broken {");

        InitJarFactory.load(null);

        // A 1 marks each flow that compiled, a 0 each that failed, and online marks the node
        // itself.
        assertEquals(Map.of("online", "true", "FlowA", "1", "FlowB", "1", "Broken", "0"), info());
        assertEquals("FlowA", newFlow("FlowA").toString());
        assertNotNull(zk.exists(node + "/FlowB", false));
        assertNull(zk.exists(node + "/Broken", false));
        assertNull(zk.exists(node + "/Stale", false));
    }

    @Test
    public void job4PushAllReloadsEveryFlow() throws Exception {
        // FlowA is rewritten to return v2, so the later assertion proves that the reload replaced
        // the class from job1.
        flow("FlowA", "public class FlowA { public String toString() { return \"v2\"; } }");
        flow("FlowD");
        // The wait is on FlowD because that entry exists only once the push has been handled.
        push("all", () -> "1".equals(info().get("FlowD")));
        assertEquals(Map.of("online", "true", "FlowA", "1", "FlowB", "1", "Broken", "0", "FlowD", "1"), info());
        assertEquals("v2", newFlow("FlowA").toString());
    }

    @Test
    public void job5PushOneKeyLoadsThatFlowOnly() throws Exception {
        flow("FlowE");
        push("FlowE", () -> "1".equals(info().get("FlowE")));
        assertEquals("FlowE", newFlow("FlowE").toString());
        // The stub answers an empty code block for an unknown key, which the component is expected
        // to record as 0.
        push("NoSuchFlow", () -> "0".equals(info().get("NoSuchFlow")));
        flow("BrokenE", "public class BrokenE {");
        push("BrokenE", () -> "0".equals(info().get("BrokenE")));
    }
}
