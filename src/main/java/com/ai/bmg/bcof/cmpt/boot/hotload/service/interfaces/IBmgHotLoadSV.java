package com.ai.bmg.bcof.cmpt.boot.hotload.service.interfaces;

/**
 * 服务流热加载服务
 *
 */
public interface IBmgHotLoadSV {
    /**
     * 编译服务流的代码块并加载到JVM中
     *
     * @param key       服务流编码，即代码块中类的名称
     * @param javaBlock 服务流的Java代码
     * @throws Exception 代码编译不通过时，异常中带有编译器的信息
     */
    void hotLoad(String key, String javaBlock) throws Exception;
}
