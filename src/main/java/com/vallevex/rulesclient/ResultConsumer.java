package com.vallevex.rulesclient;

/**
 * Takes the results of a rule call.
 */
public interface ResultConsumer {

	void consume(ResultSet result) throws RulesException;
}
