package com.dratefen.app.azulao;

import android.os.Binder;

/**
 * The binder that the app's bound services return from onBind; it hands the service itself to the
 * connection.
 */
public final class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(final T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
