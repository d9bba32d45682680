/*
 * Supplies one value as an Object; callers cast it, as ItemsAdapter does to Boolean.
 */
package com.lanrera.avee.Common;

public interface ValueProvider {
	Object getValue();
}
