package com.vallevex.utility.initializer;

import java.util.Properties;

import org.apache.axiom.om.OMElement;

/**
 * 시스템을 초기화시키기위한 클래스. 구현체는 접근제어자가 public인 default constructor를 가져야 한다.
 */
public interface Initializer {

    /**
     * 설정 파일의 루트 하위 태그 중 {@link #acceptsTag(String)}가 받아들인 태그를 전달받는다.
     */
    void configure(OMElement node, Properties props) throws Exception;

    /**
     * 초기화되었던 객체를 해제한다.
     */
    void destroy();

    /**
     * 이 initializer 하위 tag를 받아 들이는지 확인한다.
     * 
     * @param tag
     *            body 태그 이름
     */
    boolean acceptsTag(String tag);
}
