package com.vallevex.sysmon;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 서버의 실행을 담당하는 클래스이다.
 * 
 */
public class Server {

	/**
	 * {@code com.vallevex.server.Server}를 실행하는 main 메소드이다. 
	 * 실행에 실패하면 RS0106-E 로그를 남기고 예외를 다시 던진다.
	 *
	 * @param args
	 *            실행 인자
	 * @throws Exception
	 *             실행 중 발생한 예외
	 */
	public static void main(String[] args) throws Exception {
		try {
			// Only the exception message is logged, without the stack trace. A null message logs
			// as RS0106-E null.
			com.vallevex.server.Server.main(args);
		} catch (Exception e) {
			Logger logger = Logger.getLogger(Server.class);
			if (logger.isEnabledFor(Level.FATAL)) {
				logger.fatal(new StringBuilder("RS0106-E ").append(e.getMessage()).toString());
			}
			// Rethrows the original exception so that its type and stack trace still reach the
			// caller.
			throw e;
		}
	}

}
