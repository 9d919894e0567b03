package com.mivorio.dev640283.app692965;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a binder kept by a client
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> service;

	public ServiceBinder(T service) {
		super();

		this.service = new WeakReference<T>(service);
	}
}
