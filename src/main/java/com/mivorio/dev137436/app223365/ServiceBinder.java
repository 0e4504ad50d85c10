package com.mivorio.dev137436.app223365;

import android.os.Binder;

/**
 * The binder a local service hands back from onBind, so a bound screen can call the service
 * itself.
 */
class ServiceBinder<T> extends Binder
{
	private final T service;

	ServiceBinder(T service)
	{
		this.service = service;
	}

	T getService()
	{
		return service;
	}
}
