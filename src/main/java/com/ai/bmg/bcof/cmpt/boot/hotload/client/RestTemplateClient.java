/*
 * Calls the control services over HTTP. mod builds the URL from the bmg.controller.url property,
 * the enum constant's name and the method, posts the parameter map and returns the reply text.
 * getOne returns that reply unchanged for String, or reads it as JSON into the requested type. The
 * RestTemplate and ObjectMapper are static and shared by every call.
 */
package com.ai.bmg.bcof.cmpt.boot.hotload.client;

import com.ai.bmg.bcof.engine.context.BcofContext;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

/**
 * 控制服务客户端：以JSON把参数发往 bmg.controller.url/控制服务/方法
 *
 */
public class RestTemplateClient {
    private static final Logger log = LoggerFactory.getLogger(RestTemplateClient.class);

    private static final RestTemplate restTemplate = new RestTemplate();

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 查询控制服务
     *
     * @param params 参数，无参数时为null
     * @param type   返回类型，String时原样返回应答，其余由JSON转换
     */
    public static <T> T getOne(BmgControllerEnum controller, String method, Map params, Class<T> type) throws IOException {
        String ret = mod(controller, method, params);
        // A null reply comes back as null for any type, because Class.cast accepts null, so
        // readValue only ever sees a non-null reply for a non-String type.
        if (null == ret || String.class == type) {
            return type.cast(ret);
        }
        return objectMapper.readValue(ret, type);
    }

    /**
     * 调用控制服务的修改方法
     *
     * @return 应答的文本，成功时为1
     */
    public static String mod(BmgControllerEnum controller, String method, Map params) {
        // With the property set to base, hotLoadController and method getHotLoadClassCode, the URL
        // is base/hotLoadController/getHotLoadClassCode; an unset property makes the prefix the
        // text null.
        String url = BcofContext.ContextFactory.getContext().getProperty("bmg.controller.url") + "/" + controller.name() + "/" + method;
        log.debug("RestTemplateClient.mod--{}" + url);
        // A null params map is posted with no body.
        return restTemplate.postForObject(url, params, String.class);
    }
}
