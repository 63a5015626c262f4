package com.alsarel.connector.scripting;

import java.io.File;
import java.io.FileNotFoundException;

/**
 *  스크립트를 등록하여 실행하는 스크립트 러너이다.
 *
 *
 */
public interface ScriptRunner {

    /**
     * 채용된 스크립트가 위치하는 장소를 설정한다.
     *
     * @param location
     * @throws FileNotFoundException
     */
    void setLocation(File location) throws FileNotFoundException;

    /**
     * 스크립트를 등록한다.
     *
     * @param source
     * @throws Exception
     */
    void register(String source) throws Exception;

    /**
     * 등록된 스크립트의 메소드를 실행한다.
     *
     * @param source
     * @param method
     * @param args
     * @return
     * @throws Exception
     */
    Object invokeMethod(String source, String method, Object[] args) throws Exception;

}
