package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import de.syvino.R;
import stub.webservice.StubServer;

/**
 * Stand-in for the Android system's part around the app under Robolectric: it runs the web
 * service stand-in on the port of the app's ws_base_url and runs the services the app starts
 * (Robolectric only records startService), waiting until their work is done and the main
 * looper has handed on the results.
 */
public final class Host {

    private static final long TIMEOUT_MS = 30000;

    private Host() {
    }

    /** Starts the web service stand-in with fresh data unless it already runs. */
    public static void startWebService() {
        StubServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.ws_base_url)).getPort());
    }

    public static void stopWebService() {
        StubServer.stop();
    }

    /**
     * Starts, in the web service's place, a server that answers every request with a page that is
     * not JSON, as a service under maintenance might; stop it with stop(0).
     */
    public static HttpServer startMalformedWebService() throws IOException {
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.ws_base_url)).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html>maintenance</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Creates each service the app started and hands it its intent, then idles the main looper
     * until every such service has stopped itself and no further start is pending, which also
     * runs the services that the results start in turn.
     */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        List<ServiceController<? extends Service>> running = new ArrayList<ServiceController<? extends Service>>();
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
                running.add(Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1));
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = running.size() - 1; i >= 0; i--) {
                if (shadowOf(running.get(i).get()).isStoppedBySelf()) {
                    running.remove(i);
                }
            }
            if (running.isEmpty() && shadowApp.peekNextStartedService() == null) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("services still running after " + TIMEOUT_MS + " ms");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Lets the device's time pass for about four seconds: started services run, and the map's
     * background rendering and marker animations come through the main looper.
     */
    public static void settle() {
        for (int i = 0; i < 40; i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
