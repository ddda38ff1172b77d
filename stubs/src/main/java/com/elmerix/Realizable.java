/*
 * Stand-in for com.elmerix.Realizable of the outside Elmerix UI toolkit, which no package
 * registry serves. A view calls realize() once an object is fully wired.
 */
package com.elmerix;

public interface Realizable
{
	void realize();
}
