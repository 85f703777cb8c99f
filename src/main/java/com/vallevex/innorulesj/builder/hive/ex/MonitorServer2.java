package com.vallevex.innorulesj.builder.hive.ex;

import com.vallevex.innorulesj.builder.BuilderException;
import com.vallevex.innorulesj.builder.BuilderService;

import java.util.Properties;

import org.apache.axiom.om.OMElement;

/**
 * <p>It is Connection Monitor Server module configured from an XML element.</p>
 */
public class MonitorServer2 extends MonitorServer {

	/**
	 * Separate from the parent's field. configure sets it, and loadConfig hands it to init.
	 */
	private ServerConfig config;

	/**
	 * params is ignored. configure must run before init, or init receives a null config.
	 */
	@Override
	protected ServerConfig loadConfig(BuilderService builder, Properties params) throws BuilderException {
		return this.config;
	}

	/**
	 * <p>This is entry point of configuration of Connection Monitor Server module.</p>
	 * @param params Configuration parameters that is extracted from XML file
	 * @throws Exception A error occurred
	 */
	public void configure(final OMElement params) throws Exception {
		this.config = new ServerConfig(params);
	}

}
