/*
 * Static name-to-listener registry shared within the package; put replaces any listener already
 * stored under a name, and get or remove return null when the name is absent.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.innorulesj.builder.RuleChangeListener;

import java.util.HashMap;

class RuleChangeListenerManager{
	private final static HashMap<String, RuleChangeListener> listeners = new HashMap<String, RuleChangeListener>();
	
	static RuleChangeListener get(String name){
		return listeners.get(name);
	}
	
	static void put(String name, RuleChangeListener listener){
		listeners.put(name, listener);
	}
	
	static RuleChangeListener remove(String name){
		return listeners.remove(name);
	}
}
