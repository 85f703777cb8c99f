package com.vallevex.innorulesj.repository;

/**
 * Told by a RepositoryProvider about changes of its repository.
 */
public interface RepositoryEventHandler {

	/**
	 * The provider now serves a newly loaded repository.
	 */
	void onRepositorySwitched(IManageableRepository repository);
}
