// Part of the Salesforce replacement (stubs/), used because Salesforce cannot be had here: the HTTP server on localhost that serves the partner, metadata and bulk APIs.
package sfstub;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public final class Server
{
    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Org org;

    private Server(int port, Org org) throws IOException
    {
        this.org = org;
        // Plain HTTP on the loopback address only, whereas Salesforce serves its APIs over HTTPS.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/services/Soap/u/", new PartnerHandler(org));
        http.createContext("/services/Soap/m/", new MetadataHandler(org));
        http.createContext("/services/async/", new BulkHandler(org));
        http.setExecutor(threads);
        http.start();
    }

    public static Server start(int port, File seed) throws IOException
    {
        return new Server(port, Org.load(seed));
    }

    public int port()
    {
        return http.getAddress().getPort();
    }

    public Org org()
    {
        return org;
    }

    public void stop()
    {
        http.stop(0);
        threads.shutdownNow();
    }

    public static void main(String[] args) throws IOException
    {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8686, new File(args.length > 1 ? args[1] : "stubs/org.seed"));
        System.out.println("Salesforce replacement listening on http://localhost:" + s.port());
    }
}
