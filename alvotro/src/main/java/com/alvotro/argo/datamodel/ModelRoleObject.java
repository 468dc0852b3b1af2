/*
 * Holds a role's object id and name, both fixed by the constructor and returned as given; there
 * are no setters and neither value is checked, so a null passes straight through to callers.
 */
package com.alvotro.argo.datamodel;

/**
 * A role of the user hierarchy: its object id and its name.
 * 
 */
public class ModelRoleObject {

	/** The object id of the role. */
	private String id;
	
	/** The name of the role. */
	private String name;
	
	/**
	 * Instantiates a new role.
	 *
	 * @param id the object id of the role
	 * @param name the name of the role
	 */
	public ModelRoleObject(String id, String name) {
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Gets the id.
	 *
	 * @return the object id of the role
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Gets the name.
	 *
	 * @return the name of the role
	 */
	public String getName() {
		return name;
	}
}
