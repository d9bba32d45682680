package com.lanrera.avee.Common;

public class b {
	public interface ValueProvider {
		Object getValue();
	}
}
