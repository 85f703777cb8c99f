/*
 * Builds rule repositories from a configuration tree and registers them for use. configure walks
 * each "repository" element: it creates the repository class by reflection and copies its
 * properties, then creates and initializes a loader. It may also attach a TCP monitor and a cache
 * policy, wraps everything in a RepositoryProvider, and registers that in RepositoryManager and,
 * when an MBean server is found, as an MBean. Names this instance registers are kept in a list, so
 * destroy only touches providers it added and releases them roughly in reverse of setup order. A
 * failure in one repository element is logged and the loop moves on to the next.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.common.util.SystemPropertyConverter;
import com.vallevex.innorulesj.engine.Release;
import com.vallevex.innorulesj.engine.Repository;
import com.vallevex.innorulesj.exceptions.ConfigurationException;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.CachePolicy;
import com.vallevex.innorulesj.repository.IManageableRepository;
import com.vallevex.innorulesj.repository.Loader;
import com.vallevex.innorulesj.repository.RepositoryEventHandler;
import com.vallevex.innorulesj.repository.RepositoryManager;
import com.vallevex.innorulesj.repository.RepositoryProvider;
import com.vallevex.innorulesj.repository.jdbc.JDBCLoader;
import com.vallevex.innorulesj.repository.management.RepositoryProviderDelegate;
import com.vallevex.innorulesj.repository.tcpmonitor.TcpMonitor;
import com.vallevex.innorulesj.runtime.Helper;
import com.vallevex.utility.initializer.Initializer;
import com.vallevex.utility.jmx.MBeanServerLocator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Handles the "repositories" tag, as acceptsTag decides, and owns the providers whose names it
 * records in repositories.
 */
public class RepositoryInitializer implements Initializer {
    private final static Logger logger = Logger.getLogger(RepositoryInitializer.class);
	/**
	 * Also compared by equals when the loader is built: a loader element naming exactly this class
	 * takes the JNDI DataSource path rather than reflection.
	 */
	private final static String DEFAULT_LOADER = "com.vallevex.innorulesj.repository.jdbc.JDBCLoader";
	/**
	 * Names registered by configure, in order; a name is appended only after RepositoryManager.put
	 * succeeded, and the list is emptied by destroy.
	 */
	private final ArrayList<String> repositories = new ArrayList<String>();
	
	/**
	 * Name and class attributes and every property name and value pass through
	 * SystemPropertyConverter with env before use. Exceptions raised while handling one element
	 * are caught at the end of the loop body, so configure only throws for failures outside that
	 * body.
	 */
	public void configure(OMElement root, Properties env) throws Exception{
		if(logger.isEnabledFor(Level.INFO)){
			StringBuilder buf = new StringBuilder();
			buf.append('\n').append("#################################################\n")
            .append("# ").append(Release.getReleaseInfo()).append(" Installed.\n")
            .append("#################################################\n");
			logger.info( buf.toString() );
		}
		if(logger.isEnabledFor(Level.INFO)){
			logger.info("[InnoRulesJ] Starting InnoRulesJ initialization.");
		}
		// Iterates the direct children named "repository"; each is processed inside its own try.
		for (Iterator itr = root.getChildrenWithName(new QName("repository")); itr.hasNext();) {
				OMElement nodeRepository = (OMElement) itr.next();
			try
			{

				String repoName = nodeRepository.getAttributeValue(new QName("name"));
				// The name is converted before the empty test, so a name that converts to ""
				// counts as missing and ends in the "Repository name is not set." error of the
				// else branch.
				if ((repoName != null) && ((repoName = SystemPropertyConverter.convert(repoName, env)).length() != 0)) {
					String repoClass = nodeRepository.getAttributeValue(new QName("class"));
          			// Without a usable class attribute the engine's Repository class is used; a
          			// named class needs a public no-arg constructor and must implement
          			// IManageableRepository, otherwise newInstance or the cast fails and is
          			// wrapped below.
          			if ((repoClass == null) || ((repoClass = SystemPropertyConverter.convert(repoClass, env)).length() == 0)) {
          				repoClass = Repository.class.getName();
          			}

          			IManageableRepository repo = null;
					try
					{
        				Class clas = Class.forName(repoClass);
        				repo = (IManageableRepository) clas.newInstance();
        			} catch (Exception e) {
						throw new ConfigurationException(MessageFormat.format("Rule repository cache creation failed. Rule repository cache class: {0}. {1}", new Object[]{repoClass, e.getMessage()}), e);
					}
          			if(logger.isEnabledFor(Level.INFO)){
          				logger.info("Property list of rule repository cache.");
          			}
          			// Repository properties are set before the loader is built because the JDBC
          			// path reads JNDI.FACTORYCLASS and JNDI.PROVIDERURL back from the repository.
          			// Property elements without a usable name are skipped without a message.
          			for (Iterator propertyItr = nodeRepository.getChildrenWithName(new QName("property")); propertyItr.hasNext();) {
              				OMElement nodeProperty = (OMElement) propertyItr.next();
              				String name = nodeProperty.getAttributeValue(new QName("name"));
              				// The text is trimmed before conversion, so whitespace around the
              				// element's value never reaches the repository.
              				String value = nodeProperty.getText().trim();
              				if ((name != null) && ((name = SystemPropertyConverter.convert(name, env)).length() != 0)){
                	        	if (value == null) {
                	        		value = "";
                	        		repo.setProperty(name, "");
                	        	} else {
                	        		value = SystemPropertyConverter.convert(value, env);
                	        		repo.setProperty(name, value);
                	        	}
                	        	if(logger.isEnabledFor(Level.INFO)){
                					logger.info(name + ": [" + value + "]");
                				}
              				}
              			}
          			// Only the first "loader" child is used; a repository element without one
          			// fails with a ConfigurationException.
          			OMElement nodeLoader = nodeRepository.getFirstChildWithName(new QName("loader"));
              			if (nodeLoader == null) {
              				throw new ConfigurationException("Loader is not set.");
              			}

              			String loaderClass = nodeLoader.getAttributeValue(new QName("class"));
              			if ((loaderClass == null) || ((loaderClass = SystemPropertyConverter.convert(loaderClass, env)).length() == 0)) {
              				loaderClass = DEFAULT_LOADER;
              			}
              			if(logger.isEnabledFor(Level.INFO)){
          					logger.info(MessageFormat.format("Creating rule loader. Loader class: {0}", new Object[]{loaderClass}));
          				}

              			// Loader properties are kept apart from repository properties and handed
              			// over in one setProperty call once the loader exists.
              			Properties loaderProps = new Properties();

              			for (Iterator loaderPropertyItr = nodeLoader.getChildrenWithName(new QName("property")); loaderPropertyItr.hasNext();) {
              				OMElement nodeProperty = (OMElement) loaderPropertyItr.next();
              				String name = nodeProperty.getAttributeValue(new QName("name"));
              				String value = nodeProperty.getText().trim();
              				if ((name != null) && ((name = SystemPropertyConverter.convert(name, env)).length() != 0)) {
                	        		if (value == null) {
                                        loaderProps.setProperty(name, "");
                	        		}else{
              				        loaderProps.setProperty(name, SystemPropertyConverter.convert(value, env));
                	        		}
              				}
              			}

              			Object loaderObject = null;
                		try {
							// The default loader is built from a DataSource looked up in JNDI
							// under the "dsname" loader property; any other class needs a public
							// no-arg constructor and must implement Loader.
							if (loaderClass.equals(DEFAULT_LOADER)) {
								String dsname = loaderProps.getProperty("dsname");
								if (dsname == null) {
									throw new ConfigurationException("DataSource name for Rule DB is not provided.");
								}

								String factory = repo.getProperty("JNDI.FACTORYCLASS");
								String providerUrl = repo.getProperty("JNDI.PROVIDERURL");
								// Only entries that are set go into the environment, so with
								// neither property the InitialContext uses its default
								// environment.
								Hashtable jndiEnv = new Hashtable();
								if (factory != null) {
									jndiEnv.put("java.naming.factory.initial", factory);
								}
								if (providerUrl != null) {
									jndiEnv.put("java.naming.provider.url", providerUrl);
								}
								InitialContext initContext = new InitialContext(jndiEnv);
								try {
									loaderObject = new JDBCLoader((DataSource)initContext.lookup(dsname));
								} finally {
									initContext.close();
								}
							} else {
								Class clas = Class.forName(loaderClass);
								loaderObject = (Loader)clas.newInstance();
							}
						} catch (Exception e) {
							// Any failure in this block, including a missing dsname, is rethrown
							// with the loader class name in the message.
							throw new ConfigurationException("Loader creation failure. Loader class: " + loaderClass + " Cause: " + e.getMessage(), e);
						}

              			((Loader)loaderObject).setProperty(loaderProps);
              			// Properties were applied on the line above; initialize runs only after
              			// that, and the repository receives the loader only once initialize has
              			// returned.
              			if(logger.isEnabledFor(Level.INFO)){
              				logger.info("Initializing rule loader...");
              			}
              			((Loader)loaderObject).initialize();
              			if(logger.isEnabledFor(Level.INFO)){
                				logger.info("Rule loader initialized.");
                			}
              			repo.setLoader((Loader)loaderObject);

              			// The monitor is optional, and its attributes are used without
              			// SystemPropertyConverter. When present, connect-string is required and
              			// the rest default: with only connect-string set, the properties become
              			// engineID "ENGINE", sockTimeout "0" and reconInterval "60".
              			OMElement nodeMonitor = nodeRepository.getFirstChildWithName(new QName("monitor"));
                			TcpMonitor monitor = null;
                			if (nodeMonitor != null) {
                				String engineId = nodeMonitor.getAttributeValue(new QName("engine-id"));
                	        		String connectString = nodeMonitor.getAttributeValue(new QName("connect-string"));
                	        		String sockTimeout = nodeMonitor.getAttributeValue(new QName("sock-timeout"));
                	        		String reconInterval = nodeMonitor.getAttributeValue(new QName("reconnect-interval"));
                	        		if (connectString == null) {
                	        			throw new ConfigurationException("Monitor connect string is not set.");
                	        		}

                	        		Properties monProps = new Properties();
                	        		monProps.setProperty("com.vallevex.innorulesj.repository.tcpmonitor.engineID", engineId != null ? engineId : "ENGINE");
                	        		monProps.setProperty("com.vallevex.innorulesj.repository.tcpmonitor.connectstring", connectString);
                	        		monProps.setProperty("com.vallevex.innorulesj.repository.tcpmonitor.sockTimeout", sockTimeout != null ? sockTimeout : "0");

                	        		monProps.setProperty("com.vallevex.innorulesj.repository.tcpmonitor.reconInterval", reconInterval != null ? reconInterval : "60");

                	        		monitor = new TcpMonitor(monProps);
                        		}

                			// The cache policy is optional, but when its element is present the
                			// class attribute is required; configure receives the repository and
                			// the element itself, so the policy reads its own settings from it.
                			CachePolicy cachePolicy = null;
                			OMElement nodeCachePolicy = nodeRepository.getFirstChildWithName(new QName("cache-policy"));
                			if (nodeCachePolicy != null) {
                			      	String cachePolicyClass = nodeCachePolicy.getAttributeValue(new QName("class"));
                			      	if (cachePolicyClass == null) {
                			      		throw new ConfigurationException("Cache policy class is not specified.");
                			      	}
                			      	if(logger.isEnabledFor(Level.INFO)){
                  					logger.info("Creating cache policy object from the class: " + cachePolicyClass);
                  				}
                	      			// If creating or configuring the policy fails, the loader
                	      			// initialized above is uninitialized before the error is
                	      			// rethrown as the engine's RuntimeException.
                	      			try {
                	      				Class clas = Class.forName(cachePolicyClass);
                	      				cachePolicy = (CachePolicy)clas.newInstance();
              	      					if(logger.isEnabledFor(Level.INFO)){
              	      						logger.info("Configuring cache policy.");
                	      				}
                	      				cachePolicy.configure(repo, nodeCachePolicy);
                	      				if(logger.isEnabledFor(Level.INFO)){
              	      						logger.info("Cache policy was configured successfully.");
                	      				}
              	      				} catch (Exception e) {
              	      					((Loader)loaderObject).uninitialize();
              	      					throw new com.vallevex.innorulesj.exceptions.RuntimeException(e.getMessage(), e);
								}
							}

                			// Event handlers come from the repository attribute "EVENTHANDLERS",
                			// which, when set, must be a List of RepositoryEventHandler; they are
                			// added before the provider is initialized.
                			RepositoryProvider repoProvider = new RepositoryProvider(repoName, repo);
              			List repoEventHandlers = (List)repo.getAttribute("EVENTHANDLERS");
              			if (repoEventHandlers != null) {
              				Iterator handlerItr = repoEventHandlers.iterator();
              				while (handlerItr.hasNext()) {
              					repoProvider.addEventHandler((RepositoryEventHandler)handlerItr.next());
              				}
              			}

						if (cachePolicy != null) {
        					repoProvider.setCachePolicy(cachePolicy);
                			}
                			// Set even when no monitor element exists, in which case the value is
                			// null.
                			repoProvider.setMonitor(monitor);

                			// The provider is initialized before registration, so
                			// RepositoryManager only receives initialized providers, and the
                			// duplicate branch below has to undo that initialization.
                			repoProvider.initialize();

                			// Check and put run under one lock on RepositoryManager.class, so two
                			// callers going through this block cannot both see a name as free. On
                			// a duplicate the new entry is torn down and rejected, the outer catch
                			// logs it, and the first provider stays registered.
                			synchronized (RepositoryManager.class)
                			{
                				if (RepositoryManager.get(repoName) != null) {
                					// what this entry set up is released again, as destroy does
                					if (cachePolicy != null) {
                						cachePolicy.destroy();
                					}
                					repoProvider.uninitialize();
                					((Loader)loaderObject).uninitialize();
                					throw new com.vallevex.innorulesj.exceptions.RuntimeException("Repository provider '" + repoName + "' is already registered.");
                				}
                		        RepositoryManager.put(repoName, repoProvider);
                			}

                		      	// MBean registration is optional: with no server it is skipped,
                		      	// and a JMException is only logged, leaving the repository
                		      	// registered without an MBean.
                		      	MBeanServer mbs = MBeanServerLocator.locateMBeanServer();
                		if (mbs != null)
                			try {
                	      			RepositoryProviderDelegate mb = new RepositoryProviderDelegate(repoProvider);
                	      			// ObjectName.quote wraps the name in double quotes and escapes
                	      			// special characters, so a repository named main gets the name
                	      			// InnoRules:category=repository,name="main".
                	      			ObjectName name = new ObjectName(MessageFormat.format("InnoRules:category=repository,name={0}", new Object[]{ObjectName.quote(repoName)}));
                	      			ObjectName on = mbs.registerMBean(mb, name).getObjectName();
                	        		if(logger.isEnabledFor(Level.INFO)){
                	        			logger.info(MessageFormat.format("Repository cache mbean is registered to the MBean server ''{0}''. Object name: {1}", new Object[]{mbs.toString(), on.getCanonicalName()}));
                	        		}
                	      			// The object name actually returned by the server is stored on
                	      			// the repository so destroy can unregister it later.
                	      			repo.setAttribute("JMX.INSTACENAMES", on);
                			}
                			catch (JMException jme) {
                				if(logger.isEnabledFor(Level.ERROR)){
                					logger.error(jme.getMessage(), jme);
                				}
                			}

                		      	// Recorded only after successful registration, so a name rejected
                		      	// as a duplicate is never released by this instance's destroy.
                		      	this.repositories.add(repoName);

                		      	// INITTIME is set last, once the repository is fully wired and
                		      	// registered.
                		      	repo.setProperty("INITTIME", Helper.sysDateTime());
                		      	if(logger.isEnabledFor(Level.INFO)){
                		      		logger.info("[InnoRulesJ] InnoRulesJ initialization succeeded.");
                		      	}
                        } else {
                    		throw new ConfigurationException("Repository name is not set.");
                    	}
			}catch (Exception e) {
				// Errors of one repository element end here: they are logged, not rethrown, and
				// the loop continues with the next element.
				if(logger.isEnabledFor(Level.ERROR)){
					logger.log(Level.ERROR, e.getMessage(), e);
				}
			}
		}

	}

	/**
	 * Releases every name recorded by configure. First it unregisters the MBean through a
	 * temporarily attached manageable repository, then destroys the cache policy, uninitializes
	 * provider and loader, and removes the RepositoryManager entry. Names already gone from
	 * RepositoryManager are skipped. The list is cleared at the end, so a second call does
	 * nothing.
	 */
	public void destroy() {
	    for (String repoName : repositories){
	    	RepositoryProvider repoProvider = RepositoryManager.get(repoName);
	    	if (repoProvider == null){
	    		continue;
	    	}
	    	IManageableRepository repo = null;
	    	try {
	    		// attach is paired with detach in the finally block, which runs even when
	    		// unregistering fails.
	    		repo = repoProvider.attachManageableRepository();

	    	      ObjectName on = (ObjectName)repo.getAttribute("JMX.INSTACENAMES");
	    	      // The attribute exists only when configure registered an MBean; it is removed
	    	      // after unregistering.
	    	      if (on != null) {
	      			MBeanServer mbs = MBeanServerLocator.locateMBeanServer();
	      			mbs.unregisterMBean(on);
			        if(logger.isEnabledFor(Level.INFO)){
			        	logger.info(MessageFormat.format("Repository cache is unregistered from the MBean server ''{0}''. Object name: {1}.", new Object[]{mbs.toString(), on.getCanonicalName()}));
			        }
	      			repo.removeAttribute("JMX.INSTACENAMES");
	    	      }
	    	}
	    	catch (RuleRuntimeException rre) {
			    // MBean errors are only logged; shutting down the provider continues below.
			    if(logger.isEnabledFor(Level.ERROR)){
			    	logger.error(rre.getMessage(), rre);
			    }
	    	}
	    	catch (JMException jme) {
			    if(logger.isEnabledFor(Level.ERROR)){
			    	logger.error(jme.getMessage(), jme);
		    }
	      }
	    	finally {
	    		if (repo != null) {
	    			repo.detach();
	    			}
	    		}

	      	if(logger.isEnabledFor(Level.INFO)){
	      		logger.info("[InnoRulesJ] Shutting down InnoRulesJ: " + repoName);
	        }

	    	// Teardown mirrors configure in reverse: cache policy first, then provider, then
	    	// loader. The loader is read from the repository before the provider is uninitialized.
	    	CachePolicy cachePolicy = repoProvider.getCachePolicy();
	    	if (cachePolicy != null) {
	    		cachePolicy.destroy();
	    		}
	    	Loader loader = repoProvider.getRepository().getLoader();
	    	repoProvider.uninitialize();
	    	loader.uninitialize();
	    	// Removing the entry frees the name, so a later configure can register it again.
	    	RepositoryManager.remove(repoName);
	      	if(logger.isEnabledFor(Level.INFO)){
	      		logger.info("[InnoRulesJ] InnoRulesJ has been shutdown: " + repoName);
	        }
	    }
	    repositories.clear();
	}

	/**
	 * Exact, case-sensitive match: only an element named "repositories" is handled by this
	 * initializer.
	 */
	public boolean acceptsTag(String tag) {
		return tag.equals("repositories");
	}

}
