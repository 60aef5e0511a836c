/*
 * Holds one shared PrivateConstructorHolder, created when this class initialises.
 */
package com.dratefen.app.azulao;

final class ConstantsHolder {

	public static final PrivateConstructorHolder holder 
		= new PrivateConstructorHolder((byte) 0);
}
