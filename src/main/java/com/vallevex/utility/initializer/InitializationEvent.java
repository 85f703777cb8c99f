package com.vallevex.utility.initializer;

/**
 * 초기화 과정에서 발생한 로그의 상세 내용을 나타낸다.
 */
public class InitializationEvent {

	/**
	 * Milliseconds taken from the log4j event that produced this record.
	 */
	private final long timestamp;
	private final String module;
	private final String level;
	private final String message;

	/**
	 * All fields are final; MemoryAppender creates one instance per log event captured during
	 * initialization.
	 */
	public InitializationEvent(long timestamp, String module, String level, String message) {
		this.timestamp = timestamp;
		this.module = module;// 로그 발생 시 처리 중이던 설정 태그 이름
		this.level = level;
		this.message = message;
	}

	public long getTimeStamp() {
		return timestamp;
	}

	public String getModule() {
		return module;
	}

	public String getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}
}
