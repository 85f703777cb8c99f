/*
 * Rollback request with an empty body: read and write transfer no bytes, and REQNO holds its
 * request constant.
 */
package com.vallevex.innorulesj.builder.hive.ex;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.common.io.Serializable;

import java.io.IOException;

/**
 * Rollback Request
 */
class RollbackReq implements Serializable {

	static final int REQNO = 0x102;

	public void read(final DataInputStream in) throws IOException {
	}
	public void write(final DataOutputStream out) throws IOException {
	}

}
