// Stand-in for the outside servers (ads, analytics, consent statistics), which are not rebuilt:
// a loopback HTTP server that the JVM's http proxy settings point at. It serves /ad from the
// placeholder images in stubs/standin/ads, taking them in turn, and answers every other request
// with an empty 200. It records each request it gets.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class ServerStandIn
{
    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final File[] ads = new File("stubs/standin/ads").listFiles();
    private int nextAd = 0;

    /** Starts the server on a free loopback port and points the JVM's http proxy at it. */
    public ServerStandIn() throws IOException
    {
        Arrays.sort(ads);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange ->
        {
            String uri = exchange.getRequestURI().toString();
            requests.add(exchange.getRequestMethod() + " " + uri);
            byte[] body = new byte[0];
            if(exchange.getRequestURI().getPath().endsWith("/ad"))
            {
                File ad = ads[nextAd++ % ads.length];
                String title = ad.getName().replace(".png", "");
                String image = Base64.getEncoder().encodeToString(Files.readAllBytes(ad.toPath()));
                body = ("{\"title\": \"" + title + "\", \"image\": \"" + image
                        + "\", \"url\": \"http://ads.standin.example/" + title + "\"}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Each request so far, as "GET <url>". */
    public List<String> requests()
    {
        synchronized (requests)
        {
            return new ArrayList<String>(requests);
        }
    }

    public void stop()
    {
        server.stop(0);
    }
}
