package com.vallevex.innorulesj.engine;

/**
 * The rule repository that the engine runs rules from; the default class of a configured
 * repository.
 */
public class Repository extends com.vallevex.innorulesj.repository.Repository {
}
