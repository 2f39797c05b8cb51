/*
 * Hands a bound client the service object given at construction, through getService().
 */
package com.quaverel.app;

import android.os.Binder;

public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(T service) {

		this.service = service;

	}

	public T getService() {

		return service;

	} //getService()

} //class ServiceBinder
