/*
 * Takes the system's place for the code under test. It creates the audio, cache and download
 * services once and registers their binders, so that binding with each service's action connects
 * to those same instances. It then feeds every intent the app starts to the matching service.
 * Because the instances are shared, state such as cache status and playback carries over between
 * run() calls. Tests must create the host before building any activity that binds, and must call
 * run() or waitFor after each action that may start a service.
 */
package com.velvibex.elvispresley;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Plays the system's part for the code under test: binds the app's services and runs what it starts. */
class TestHost {
  final Application app = RuntimeEnvironment.getApplication();
  final AudioCacheService cache;
  final AudioService audio;
  final FileDownloader downloader;

  TestHost() {
    // Every media source reports a 1000 ms duration and no preparation delay, so playback can
    // start without real media.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    cache = Robolectric.setupService(AudioCacheService.class);
    bind("com.velvibex.elvispresley.AudioCache.action.START", AudioCacheService.class, cache);
    audio = Robolectric.setupService(AudioService.class);
    bind("com.velvibex.elvispresley.audio.action.START", AudioService.class, audio);
    // AudioService is reachable by two actions: its start action and the one getPlayAction
    // returns.
    bind(audio.getPlayAction(), AudioService.class, audio);
    downloader = Robolectric.setupService(FileDownloader.class);
    // Runs the main-looper work the services posted while being created.
    idle();
  }

  /** Hands the service's binder to whoever binds it with this action, as the app's screens do. */
  private void bind(String action, Class<?> serviceClass, Service service) {
    // The intent must equal the one the app binds with, both action and component, for this binder
    // to be handed out.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, serviceClass),
        new ComponentName(app, serviceClass), service.onBind(null));
  }

  /** A web server on localhost:18090 whose every page, /7.html too, is a welcome page and no status line. */
  static HttpServer welcomePageServer() throws IOException {
    // Backlog 0 lets the system choose; the one handler below serves every path under /.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18090), 0);
    server.createContext("/", exchange -> {
      byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
      // Passing the page length sends a fixed Content-Length that matches the body.
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    // The server keeps running until the caller stops it.
    server.start();
    return server;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Hands each started intent to its service, as the system would, and delivers the broadcasts. */
  void run() throws Exception {
    // getNextStartedService removes each intent as it returns it, so the loop ends only once the
    // queue is empty, including intents started while earlier ones were handled.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
      // The three bound services get their intents on the shared instances, always with startId 1.
      if (serviceClass == AudioService.class) {
        audio.onStartCommand(intent, 0, 1);
      } else if (serviceClass == AudioCacheService.class) {
        cache.onStartCommand(intent, 0, 1);
      } else if (serviceClass == FileDownloader.class) {
        downloader.onStartCommand(intent, 0, 1);
      } else {
        // Any other service is built fresh around the intent, and its protected onHandleIntent is
        // called by reflection and runs synchronously.
        Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create().get(), intent);
      }
      // Idling after each intent delivers its broadcasts and posted work, which may start more
      // services for the loop to take.
      idle();
    }
    idle();
  }

  void waitFor(Callable<Boolean> done) throws Exception {
    // The condition is checked before each pass, so this returns at once if it is already true;
    // otherwise it runs the host every 20 ms and fails with "timed out" after 10 seconds.
    for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      run();
    }
  }
}
