/*
 * Stand-in for the rule engine's runtime: a rule as the machine runs it, the version in force and
 * its compiled data.
 */
package com.vallevex.innorulesj.runtime;

import com.vallevex.innorulesj.repository.Version;

public class Rule {

	private final Version version;

	public Rule(Version version) {
		this.version = version;
	}

	public String getID() {
		return version.getRule().getID();
	}

	public Version getVersion() {
		return version;
	}
}
