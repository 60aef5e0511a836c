/*
 * Instances come only through the package-private constructor, which ignores its byte.
 */
package com.dratefen.app.azulao;

public final class PrivateConstructorHolder {

	private PrivateConstructorHolder()
	{
		
	}

	PrivateConstructorHolder(final byte marker)
	{
		this();
	}
}
