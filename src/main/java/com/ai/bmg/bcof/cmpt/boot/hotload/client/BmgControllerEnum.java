package com.ai.bmg.bcof.cmpt.boot.hotload.client;

/**
 * 控制服务，名称即控制服务在bmg.controller.url下的路径
 *
 */
public enum BmgControllerEnum {
    /**
     * 服务流热加载控制服务
     */
    hotLoadController
}
