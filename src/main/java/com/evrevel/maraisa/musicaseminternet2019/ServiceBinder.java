package com.evrevel.maraisa.musicaseminternet2019;

import android.os.Binder;

/** Returned by onBind: hands a client in this process the service itself. */
public class ServiceBinder<T> extends Binder {

  /**
   * The binder keeps the service object reachable for as long as a client holds it.
   */
  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}
