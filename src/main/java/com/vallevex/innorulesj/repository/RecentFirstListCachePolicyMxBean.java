/*
 * Management operations to read and set the cache limits, list the cached entries, and unload one
 * rule, several rules or all of them.
 */
package com.vallevex.innorulesj.repository;

import javax.management.openmbean.CompositeData;

public interface RecentFirstListCachePolicyMxBean {

    int getUpperLimit();
    int getLowerLimit();
    void setLimits(int lower, int upper);

    CompositeData[] list();

    boolean clear();
    boolean unloadRule(String id);
    boolean[] unloadRules(String[] ids);
}
