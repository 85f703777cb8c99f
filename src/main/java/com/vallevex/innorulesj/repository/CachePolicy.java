package com.vallevex.innorulesj.repository;

import org.apache.axiom.om.OMElement;

/**
 * Decides which loaded rules of a repository stay loaded. Its provider tells it of each use of a
 * version and of each switch to a newly loaded repository.
 */
public interface CachePolicy {

	void configure(IManageableRepository repo, OMElement node) throws IllegalArgumentException;

	void configure(IManageableRepository repo) throws IllegalArgumentException;

	void destroy();

	void onReference(Version ver);

	void onDereference(Version ver);

	void onRepositorySwitching(IManageableRepository oldOne, IManageableRepository newOne);

	void onRepositorySwitched(IManageableRepository repo);
}
