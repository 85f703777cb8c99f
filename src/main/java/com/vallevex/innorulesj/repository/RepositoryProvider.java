package com.vallevex.innorulesj.repository;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.tcpmonitor.TcpMonitor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Serves a named repository: it loads it, hands it out (attach and detach), tells its cache policy
 * of each use of a version, reloads it when its monitor says the rules have changed, and tells its
 * event handlers.
 */
public class RepositoryProvider {

	private static final Logger logger = Logger.getLogger(RepositoryProvider.class);

	private final String name;
	private volatile IManageableRepository repository;
	private final List<RepositoryEventHandler> handlers = new CopyOnWriteArrayList<RepositoryEventHandler>();
	private CachePolicy cachePolicy;
	private TcpMonitor monitor;

	public RepositoryProvider(String name, IManageableRepository repository) {
		this.name = name;
		this.repository = repository;
	}

	public String getName() {
		return name;
	}

	public void addEventHandler(RepositoryEventHandler handler) {
		handlers.add(handler);
	}

	public void setCachePolicy(CachePolicy cachePolicy) {
		this.cachePolicy = cachePolicy;
	}

	public CachePolicy getCachePolicy() {
		return cachePolicy;
	}

	public void setMonitor(TcpMonitor monitor) {
		this.monitor = monitor;
	}

	public TcpMonitor getMonitor() {
		return monitor;
	}

	/**
	 * Loads the repository, then starts the monitor.
	 */
	public void initialize() throws RuleRuntimeException {
		repository.initialize();
		if (monitor != null) monitor.start(this);
	}

	public void uninitialize() {
		if (monitor != null) monitor.stop();
		repository.destroy();
	}

	public IRepository getRepository() {
		return repository;
	}

	public IManageableRepository getManageableRepository() {
		return repository;
	}

	/**
	 * The repository with a use marked; give it back with detach().
	 */
	public IManageableRepository attachManageableRepository() throws RuleRuntimeException {
		IManageableRepository repo = repository;
		repo.attach();
		return repo;
	}

	/**
	 * The version of the rule in force on the date, for one use; give it back with
	 * {@link #releaseVersion(Version)}.
	 */
	public Version referVersion(IRepository repo, String ruleID, String date) throws RuleRuntimeException {
		Version ver = repo.getVersion(ruleID, date);
		CachePolicy policy = cachePolicy;
		if (ver != null && policy != null) policy.onReference(ver);
		return ver;
	}

	public void releaseVersion(Version ver) {
		CachePolicy policy = cachePolicy;
		if (policy != null) policy.onDereference(ver);
	}

	/**
	 * Loads a new repository of the same class, properties and loader, and serves it from then on.
	 * The old one is destroyed once those who still hold it have let it go.
	 */
	public synchronized void reload() throws RuleRuntimeException {
		IManageableRepository old = repository;
		IManageableRepository fresh;
		try {
			fresh = old.getClass().newInstance();
		} catch (Exception e) {
			throw new com.vallevex.innorulesj.exceptions.RuntimeException("Cannot create a repository: " + e.getMessage(), e);
		}
		old.copyTo(fresh);
		fresh.initialize();

		CachePolicy policy = cachePolicy;
		if (policy != null) policy.onRepositorySwitching(old, fresh);
		repository = fresh;
		if (policy != null) policy.onRepositorySwitched(fresh);
		if (old instanceof Repository) ((Repository) old).retire();
		if (logger.isEnabledFor(Level.INFO)) logger.info("Repository '" + name + "' has been reloaded.");

		for (Iterator<RepositoryEventHandler> itr = handlers.iterator(); itr.hasNext();)
			itr.next().onRepositorySwitched(fresh);
	}

	/**
	 * Reloads these entries of the repository.
	 */
	public synchronized void reload(Collection<MonitorEventHandler.ReloadEntry> entries) throws RuleRuntimeException {
		repository.reload(entries);
		for (Iterator<RepositoryEventHandler> itr = handlers.iterator(); itr.hasNext();) {
			RepositoryEventHandler handler = itr.next();
			if (handler instanceof MonitorEventHandler) ((MonitorEventHandler) handler).onReloaded(entries);
		}
	}
}
