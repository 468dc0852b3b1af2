package com.alvotro.argo.stat;

/**
 * Answers facts about the product installed on this host.
 * 
 */
public interface IArgoStat {

	/**
	 * The facts that can be asked for.
	 */
	enum Key {
		/** The product name. */
		PRODUCT_NAME,
		/** The object id of the product. */
		PRODUCT_OBJID
	}

	/**
	 * Gets the value of a key.
	 *
	 * @param key the key
	 * @return the value, or null when it cannot be resolved
	 */
	String get(Key key);
}
