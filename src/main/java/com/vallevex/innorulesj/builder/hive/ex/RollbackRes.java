/*
 * Rollback response with no body; only the status code, plus an error message when it is nonzero,
 * is transferred.
 */
package com.vallevex.innorulesj.builder.hive.ex;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;

import java.io.IOException;

/**
 * <p>Rollback Response</p>
 */
class RollbackRes extends ManRes {

	@Override
	void _read(final DataInputStream in) throws IOException { }
	@Override
	void _write(final DataOutputStream out) throws IOException { }

}
