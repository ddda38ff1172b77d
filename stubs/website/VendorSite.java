/*
 * Stand-in for the vendor's web site that the license manager posts to (terms acceptance and
 * decline, registration, recharge, bug reports, deactivation). It is not the vendor's server:
 * it accepts every post, keeps it, and answers "OK".
 *
 * The manager reaches it through the JVM's standard proxy settings, so the URLs in the code stay
 * as they are:
 *     java stubs/website/VendorSite.java PORT POSTDIR
 *     java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -jar ezlicmgr25.jar
 * Each post is appended, one line a post, to POSTDIR/<last part of the URL path>.txt
 * (for example ezlmRegister.php.txt).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VendorSite {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: java VendorSite.java PORT POSTDIR");
            System.exit(1);
        }
        File postDir = new File(args[1]);
        postDir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            synchronized (VendorSite.class) {
                try (OutputStream out = new FileOutputStream(new File(postDir, (name.isEmpty() ? "index" : name) + ".txt"), true)) {
                    out.write(body);
                    out.write('\n');
                }
            }
            System.out.println("received " + exchange.getRequestURI() + " (" + body.length + " bytes)");
            byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Vendor site stand-in listening on 127.0.0.1:" + args[0] + ", keeping posts in " + postDir);
    }
}
