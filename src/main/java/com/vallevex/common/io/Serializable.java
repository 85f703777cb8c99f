package com.vallevex.common.io;

import java.io.IOException;

/**
 * A message that reads and writes itself on the project's data streams.
 */
public interface Serializable {

	void read(DataInputStream in) throws IOException;

	void write(DataOutputStream out) throws IOException;
}
