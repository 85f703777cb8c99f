/*
 * Response to a reload request with no body of its own: only the status code, plus the error
 * message when the code is nonzero, is transferred.
 */
package com.vallevex.innorulesj.builder.hive.ex;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;

import java.io.IOException;

/**
 * <p>Reload To Engines Response message</p>
 */
public class ReloadRes extends ManRes {

	@Override
	void _read(final DataInputStream in) throws IOException { }
	@Override
	void _write(final DataOutputStream out) throws IOException { }

}
