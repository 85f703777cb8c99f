package com.vallevex.innorulesj.repository;

/**
 * An input or output item of the rules.
 */
public class Item {

	private final String id;
	private final String name;
	private final String alias;
	private final byte type;
	private final short arity;

	/**
	 * @param type
	 *            1 number, 2 string, 3 boolean
	 * @param arity
	 *            how many values the item holds
	 */
	public Item(String id, String name, String alias, byte type, short arity) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.type = type;
		this.arity = arity;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public byte getType() {
		return type;
	}
}
