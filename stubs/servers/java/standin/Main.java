package standin;

import standin.cyclepaths.CyclePathsServer;
import standin.efa.EfaServer;
import standin.map.MapTileServer;
import standin.shop.ShopStandIn;

import java.io.IOException;

/**
 * Starts the stand-in servers (EFA, map tiles, cycle-path data, ticket shop; see the README) on the address that
 * the hosts setting gives their host names, and keeps them running.
 */
public final class Main {

    private static boolean started;

    private Main() {
    }

    /** Starts all stand-in servers in this JVM, once. */
    public static synchronized void startAll() throws IOException {
        if (!started) {
            EfaServer.start();
            MapTileServer.start();
            CyclePathsServer.start();
            ShopStandIn.start();
            started = true;
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        startAll();
        System.out.println("Stand-in servers running on port " + StandInServer.PORT + "; stop with Ctrl-C.");
        Thread.currentThread().join();
    }
}
