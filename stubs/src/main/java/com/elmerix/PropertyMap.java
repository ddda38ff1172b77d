/*
 * Stand-in for com.elmerix.PropertyMap of the outside Elmerix UI toolkit, which no package
 * registry serves. An item of a view's combo box: a machine key, a display title (also its
 * toString, which the combo box shows) and a bag of client properties.
 */
package com.elmerix;

import java.util.HashMap;
import java.util.Map;

public class PropertyMap
{
	private String key;
	private String title;
	private final Map<Object, Object> clientProperties = new HashMap<Object, Object>();

	public PropertyMap() { }

	public PropertyMap(String key, String title)
	{
		this.key = key;
		this.title = title;
	}

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public Object getClientProperty(Object name) { return clientProperties.get(name); }
	public void putClientProperty(Object name, Object value) { clientProperties.put(name, value); }

	public String toString() { return title; }
}
