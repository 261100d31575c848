package com.evrevel.maraisa.musicaseminternet2019;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the Android system's part in a test: creates AudioCacheService as the manifest declares
 * it, starts each service that the code asks for, runs the main looper and keeps what
 * AudioCacheService broadcasts.
 */
final class ServiceHost {

  static final String ACTION = "com.evrevel.maraisa.musicaseminternet2019.AudioCache.action.";
  static final String BROADCAST = "com.evrevel.maraisa.musicaseminternet2019.AudioCache.broadcast.";
  static final String EXTRA = "com.evrevel.maraisa.musicaseminternet2019.extra.";
  static final String LOADER_LOADED = "com.evrevel.maraisa.musicaseminternet2019.AudioCacheLoader.broadcast.LOADED";

  final Application app = RuntimeEnvironment.getApplication();
  final List<Intent> broadcasts = new ArrayList<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };
  private int startId;

  ServiceHost() {
    final IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED", "ERROR",
        "DOWNLOADING", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED"})
      filter.addAction(BROADCAST + action);
    filter.addAction(LOADER_LOADED);
    // A filter matches only if it holds every category the intent has.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  /**
   * LocalBroadcastManager is one instance for the whole test run, so every service is destroyed
   * after a test, which unregisters its receivers.
   */
  void destroyAll() {
    for (ServiceController<? extends Service> controller : services.values())
      controller.destroy();
    // Without this the shared manager would keep feeding this list in later tests.
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  /** Creates and starts the service, then binds to it as a client does. */
  @SuppressWarnings("unchecked")
  AudioCacheService bindCacheService() {
    final Intent intent = new Intent(ACTION + "START").setClass(app, AudioCacheService.class);
    start(intent);
    final AudioCacheService service = (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    return ((ServiceBinder<AudioCacheService>) service.onBind(intent)).getService();
  }

  /** Hands the intent to its service, created on first use, as startService does. */
  @SuppressWarnings("unchecked")
  void start(Intent intent) {
    final String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = services.get(name);
    try {
      if (controller == null) {
        // One controller per class name, so later starts reach the same instance, as with the
        // system.
        controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
        services.put(name, controller);
      }
    } catch (ClassNotFoundException ex) {
      throw new AssertionError(ex);
    }
    // Each start gets a new, increasing id, as the system gives.
    controller.withIntent(intent).startCommand(0, ++startId);
  }

  /** Runs the main looper and starts the services asked for, until nothing is left to do now. */
  void runPending() {
    Intent intent;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      // Robolectric records startService calls instead of running them, so each recorded intent is
      // delivered here; starting one service may start another, hence the loop until none are
      // left.
      intent = shadowOf(app).getNextStartedService();
      if (intent != null)
        start(intent);
    } while (intent != null);
  }

  void await(BooleanSupplier condition) {
    final long deadline = System.currentTimeMillis() + 10000;
    runPending();
    // The condition is polled on the test thread; background work that posts to the main looper
    // only runs through runPending, so it runs between polls. The deadline is 10000 ms, 10 s.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline)
        fail("timed out; broadcasts: " + broadcasts);
      try {
        Thread.sleep(5);
      } catch (InterruptedException ex) {
        throw new AssertionError(ex);
      }
      runPending();
    }
  }

  /** Waits for the next AudioCacheService broadcast of that action and takes it from the list. */
  Intent awaitBroadcast(String action) {
    // A lambda can't assign a local, so the result goes through the array.
    final Intent[] found = new Intent[1];
    await(() -> {
      for (Intent intent : broadcasts) {
        if ((BROADCAST + action).equals(intent.getAction())) {
          found[0] = intent;
          // The loop returns right after the removal, so the list isn't iterated again after it
          // changes; removing the intent makes a later call for the same action wait for a new
          // broadcast.
          broadcasts.remove(intent);
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  Service service(Class<? extends Service> serviceClass) {
    // The service must have been started before, or the map lookup gives null.
    return services.get(serviceClass.getName()).get();
  }
}
