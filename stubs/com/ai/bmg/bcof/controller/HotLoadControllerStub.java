package com.ai.bmg.bcof.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替身（stubs/）：代替平台的控制服务hotLoadController，在本机端口上应答热加载组件的五个调用。
 * 服务流代码每次都从目录下的*.java文件读取（key为文件名去掉.java），节点的热加载信息记在内存中并打印出来。
 * 用法：HotLoadControllerStub 端口 服务流目录
 */
public class HotLoadControllerStub {
    private static final Logger log = LoggerFactory.getLogger(HotLoadControllerStub.class);

    private static final ObjectMapper mapper = new ObjectMapper();

    /** 节点 -> 热加载信息 */
    public static final Map<String, Map<String, String>> hotLoadInfo = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/hotLoadController/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> params = body.length == 0 ? new HashMap<>() : mapper.readValue(body, Map.class);
            String node = params.remove("node");
            Map<String, String> info = node == null ? null : hotLoadInfo.computeIfAbsent(node, n -> new ConcurrentHashMap<>());
            String answer = switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "getAllHotLoadClassCode" -> mapper.writeValueAsString(flows(folder));
                case "getHotLoadClassCode" -> flows(folder).getOrDefault(params.get("key"), "");
                case "deleteAllAbilityOpServerHotLoadInfo" -> {
                    info.clear();
                    yield "1";
                }
                case "addAbilityOpServerHotLoadInfo" -> {
                    info.put(params.get("inkey"), params.get("value"));
                    yield "1";
                }
                case "addAbilityOpServerHotLoadInfoMap" -> {
                    info.putAll(params);
                    yield "1";
                }
                default -> "0";
            };
            if (info != null) {
                info.forEach((key, value) -> log.info("HotLoadControllerStub--{}" + node + ": " + key + " -> " + value));
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        log.info("HotLoadControllerStub--{}控制服务已启动，端口" + args[0] + "，服务流目录" + folder.getAbsolutePath());
    }

    /** 目录下的全部服务流：key -> Java代码 */
    private static Map<String, String> flows(File folder) throws IOException {
        Map<String, String> flows = new TreeMap<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".java"));
        for (File file : files == null ? new File[0] : files) {
            flows.put(file.getName().substring(0, file.getName().length() - 5), Files.readString(file.toPath()));
        }
        return flows;
    }
}
