/*
 * Stand-in for the store's servers, which can't be had here: the news list, this app's own update
 * info, the store's app list and the APK downloads. It is not the real service. HTTPS on
 * 127.0.0.1 (port 443 by default), answering from a catalog folder:
 *   news.json  the news answer, {"data":[{id,title,body,start_dt,end_dt,link_url}]}
 *   self.json  this app's newest version and its APK file, {"version":103,"apk":"appstore-103.apk"}
 *   apps.json  the store's apps, {"revision":1,"apps":[{id,app_id,...,"apk":"memo-3.apk"}]}
 * Each size and download_url is computed from the APK files in the folder, which are served under
 * /apk/ with their Content-Length. An unknown path or a missing file is answered 404. The key store
 * is the JVM's javax.net.ssl.keyStore (the build makes it into target/, with a hosts file that maps
 * the app's host names to 127.0.0.1).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreServer {
    public static final String APK_URL = "https://shop.example/apk/";

    public final File catalog;
    private HttpsServer server;

    public StoreServer(File catalog) {
        this.catalog = catalog;
    }

    public StoreServer start(int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/app_store/news/")) {
                send(exchange, read("news.json"));
            } else if (path.equals("/app_store/client/android/info/")) {
                send(exchange, withApk(new JSONObject(read("self.json"))).toString());
            } else if (path.equals("/app_store/android/app_list/")) {
                JSONObject list = new JSONObject(read("apps.json"));
                JSONArray apps = list.optJSONArray("apps");
                for (int i = 0; apps != null && i < apps.length(); i++) {
                    withApk(apps.getJSONObject(i));
                }
                send(exchange, list.toString());
            } else if (path.startsWith("/apk/") && file(path.substring(5)).exists()) {
                File apk = file(path.substring(5));
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, apk.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(apk.toPath(), out);
                }
            } else {
                notFound(exchange);
            }
        } catch (IOException | JSONException e) {
            notFound(exchange);
        } finally {
            exchange.close();
        }
    }

    /** Adds size and download_url from the entry's "apk" file; with no file named, download_url is empty. */
    private JSONObject withApk(JSONObject entry) throws JSONException {
        String name = entry.optString("apk", "");
        entry.put("size", name.isEmpty() ? 0 : file(name).length());
        entry.put("download_url", name.isEmpty() ? "" : APK_URL + name);
        return entry;
    }

    private File file(String name) {
        return new File(catalog, new File(name).getName());
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
    }
}
