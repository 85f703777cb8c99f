package com.vallevex.innorulesj.builder.management;

/**
 * Management interface of a rule builder service.
 */
public interface BuilderMxBean {

	String getName();

	/**
	 * The systems' names, the development system first.
	 */
	String[] getSystems();

	String getTimestamp(String system);
}
