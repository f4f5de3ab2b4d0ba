/*
 * Stand-in for the servers the app talks to, which cannot be reached from here: one program that
 * answers, on the loopback interface, for every host name of the app's server phases
 * (infra/model/ServerPhase), for the messenger SDK's API host and for the notice service of each
 * phase the app gives the notice library:
 *
 *   api.example, api-rc.example, api-beta.example        the app's API: StickerApi and LineApi
 *   store.example, store-rc.example, store-beta.example  the OBS: ObsApi
 *   static.example, static-beta.example                  the content CDN: CdnApi
 *   cdn.example                                          the plain CDN (push icons)
 *   sdk-api.example                                      the SDK's API host: SdkApi
 *   notice.example, notice-beta.example                  the notice service: NoticeApi
 *
 * every host on port 80 (http) and 443 (https), by the Host header. The host names reach the
 * loopback through the hosts file beside this folder (the client JVM runs with
 * -Djdk.net.hosts.file=stubs/standin/hosts). Answers are computed from the data folder (see Data)
 * and from what clients sent before, kept in the folder "received" beside the keystore (see Store).
 *
 *   java -cp <class path> standin.server.Servers <data folder> <keystore>
 *
 * The keystore is the PKCS12 file make-keystore.sh writes, its certificate naming every host.
 */
package standin.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {

    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;

    /** The keystore's password, as make-keystore.sh sets it. */
    static final String KEYSTORE_PASSWORD = "standin";

    /** Each API host → the OBS host of the same phase, where its pictures are. */
    private static final Map<String, String> OBS_OF_PHASE = Map.of(
            "api.example", "store.example",
            "api-rc.example", "store-rc.example",
            "api-beta.example", "store-beta.example",
            "sdk-api.example", "store.example");

    private Servers() {
    }

    /** "http://" and the OBS host of the phase the request's host belongs to. */
    static String obsBase(String host) {
        return "http://" + OBS_OF_PHASE.getOrDefault(host, "store.example");
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java standin.server.Servers <data folder> <keystore>");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        File keystore = new File(args[1]).getAbsoluteFile();
        Data data = new Data(new File(args[0]).getAbsoluteFile());
        Store store = new Store(new File(keystore.getParentFile(), "received"));
        Messenger messenger = new Messenger(data, store);

        Http.Handler api = new LineApi(messenger).router(new StickerApi(data).router(new Http.Router()));
        Http.Handler obs = new ObsApi(messenger).router();
        CdnApi cdnApi = new CdnApi(data);
        Http.Handler cdn = cdnApi.router();
        Http.Handler sdk = new SdkApi(messenger).router();
        Http.Handler notice = new NoticeApi(data).router();

        Map<String, Http.Handler> hosts = new HashMap<>();
        hosts.put("api.example", api);
        hosts.put("api-rc.example", api);
        hosts.put("api-beta.example", api);
        hosts.put("store.example", obs);
        hosts.put("store-rc.example", obs);
        hosts.put("store-beta.example", obs);
        hosts.put("static.example", cdn);
        hosts.put("static-beta.example", cdn);
        hosts.put("cdn.example", cdnApi.plainRouter());
        hosts.put("sdk-api.example", sdk);
        hosts.put("notice.example", notice);
        hosts.put("notice-beta.example", notice);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        ExecutorService pool = Executors.newCachedThreadPool();

        ServerSocket http = new ServerSocket();
        http.setReuseAddress(true);
        http.bind(new InetSocketAddress(loopback, HTTP_PORT));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEYSTORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        ServerSocket https = tls.getServerSocketFactory().createServerSocket();
        https.setReuseAddress(true);
        https.bind(new InetSocketAddress(loopback, HTTPS_PORT));

        Http.serve(http, hosts, pool);
        Http.serve(https, hosts, pool);
        System.out.println("stand-in servers ready on ports " + HTTP_PORT + " and " + HTTPS_PORT
                + ", data " + data.root + ", received " + new File(keystore.getParentFile(), "received"));
    }
}
