/*
 * Stand-in for com.elmerix.Resource of the outside Elmerix UI toolkit, which no package
 * registry serves. Only the members the license manager calls are here.
 *
 * A view is a java.beans.XMLDecoder document shipped as a class-path resource (for example
 * xit/ezlmpro.xit). getCore(path) decodes it on first use and hands back the same object for
 * that path on every later call.
 */
package com.elmerix;

import java.awt.Window;
import java.beans.XMLDecoder;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Resource
{
	private static final Map<String, Object> cores = new HashMap<String, Object>();
	private static final Set<String> loading = new HashSet<String>();

	/**
	 * Returns the first top-level object of the view document at path, decoding it on the first
	 * call only. Returns null (and reports why on standard error) when the view is missing or any
	 * statement in it fails; a failed view is tried again on the next call.
	 */
	public static synchronized Object getCore(String path)
	{
		if (cores.containsKey(path))
			return cores.get(path);
		if (!loading.add(path))
		{
			System.err.println("Resource: view " + path + " refers back to itself while loading");
			return null;
		}
		try
		{
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null || cl.getResource(path) == null)
				cl = Resource.class.getClassLoader();
			InputStream in = cl.getResourceAsStream(path);
			if (in == null)
			{
				System.err.println("Resource: view " + path + " not found");
				return null;
			}
			final Exception[] failure = new Exception[1];
			Object core;
			XMLDecoder decoder = new XMLDecoder(in, null, e -> {
				if (failure[0] == null)
					failure[0] = e;
			}, cl);
			try
			{
				core = decoder.readObject();
			}
			finally
			{
				decoder.close();
			}
			if (failure[0] != null)
			{
				System.err.println("Resource: view " + path + " failed to load:");
				failure[0].printStackTrace();
				return null;
			}
			cores.put(path, core);
			return core;
		}
		catch (Exception e)
		{
			System.err.println("Resource: view " + path + " failed to load:");
			e.printStackTrace();
			return null;
		}
		finally
		{
			loading.remove(path);
		}
	}

	/**
	 * Sizes the window to its contents if it has no size yet and centres it on the screen.
	 */
	public static void centerFrame(Window w)
	{
		if (w.getWidth() == 0 || w.getHeight() == 0)
			w.pack();
		w.setLocationRelativeTo(null);
	}
}
