/*
 * Reports whether any non-loopback network interface is up, treating a SocketException as none; an
 * up interface does not prove any host is reachable.
 */
package com.evrevel.maraisa.musicaseminternet2019;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkChecker {

  private NetworkChecker() {
  }

  /** True when a network interface other than loopback is up. */
  static boolean isAvailable() {
    try {
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (networkInterface.isUp() && !networkInterface.isLoopback())
          return true;
      }
    } catch (SocketException ex) {
    }
    return false;
  }
}
