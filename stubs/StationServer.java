// StationServer: a stand-in for the stations' web servers (podcast feeds, audio files and a
// SHOUTcast-v1-style live stream), so that the app can be run against this machine.
// Not part of the app and not used by its tests. JDK only, loopback only. From the repository root:
//   java stubs/StationServer.java <port> [max listeners, 32] [bitrate in kbit/s, 128]
// Serves, from stubs/station/ (made by stubs/station/make-station-data.py):
//   /feeds/<name>  podcast RSS 2.0 feeds (RadioN.xml, {base} filled in with http://localhost:<port>)
//   /audio/<name>  the MP3 files of stubs/station/audio/
//   /slow/<name>   the same files, sent slowly (a download to cancel)
//   /live          an endless stream of silent MP3 frames at the bitrate, its song title changing
//   /7.html        SHOUTcast v1 status: current,status,peak,max,unique,bitrate,song
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StationServer {
    static final Path DATA = Path.of("stubs", "station");
    static final String[] SONGS = {"The Station Band - First Light", "The Station Band - Second Wind",
            "Anna Lind - Third Time Lucky", "Harbour Radio - Quiet Hours, Part Two"};
    static final long SONG_MILLIS = 20_000;
    static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    static final long START = System.currentTimeMillis();

    static String base;
    static int max = 32, bitrate = 128;
    static byte[] frame;
    static int current, peak;
    static final Map<String, Integer> listenersByHost = new HashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/StationServer.java <port> [max] [bitrate]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        if (args.length > 1) max = Integer.parseInt(args[1]);
        if (args.length > 2) bitrate = Integer.parseInt(args[2]);
        int index = java.util.Arrays.binarySearch(BITRATES, bitrate);
        if (index <= 0) {
            System.err.println("bitrate must be an MPEG-1 Layer III one: 32, 40, ... 128, ... 320");
            System.exit(2);
        }
        if (!Files.isDirectory(DATA)) {
            System.err.println("no " + DATA + " here: start it from the repository root");
            System.exit(2);
        }
        // One silent MPEG-1 Layer III frame, 44.1 kHz mono, no padding: 144 * bitrate / 44.1 bytes.
        frame = new byte[144_000 * bitrate / 44_100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (index << 4);
        frame[3] = (byte) 0xC4;
        base = "http://localhost:" + port;

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feeds/", ex -> file(ex, "feeds", false));
        server.createContext("/audio/", ex -> file(ex, "audio", false));
        server.createContext("/slow/", ex -> file(ex, "audio", true));
        server.createContext("/live", StationServer::live);
        server.createContext("/7.html", StationServer::status);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Station server on " + base + " (max " + max + ", bitrate " + bitrate + "), Ctrl-C stops it");
    }

    static void file(HttpExchange ex, String folder, boolean slow) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Path file = DATA.resolve(folder).resolve(name);
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found: " + path);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String type = "application/octet-stream";
        if (name.endsWith(".mp3")) type = "audio/mpeg";
        else if (name.endsWith(".png")) type = "image/png";
        else if (name.endsWith(".xml")) {
            type = "application/rss+xml; charset=UTF-8";
            body = new String(body, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        }
        if (!slow) {
            send(ex, 200, type, body);
            return;
        }
        // About four seconds for a file of the stubs: 512 bytes every quarter of a second.
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int at = 0; at < body.length; at += 512) {
                out.write(body, at, Math.min(512, body.length - at));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("slow download of " + name + " stopped: " + e.getMessage());
        }
    }

    static void live(HttpExchange ex) throws IOException {
        String host = ex.getRemoteAddress().getAddress().getHostAddress();
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", "Station server live stream");
        ex.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        ex.sendResponseHeaders(200, 0);
        listening(host, 1);
        try (OutputStream out = ex.getResponseBody()) {
            long start = System.nanoTime() - 1_000_000_000L; // a second ahead, to fill the player's buffer
            long frameNanos = 1152L * 1_000_000_000L / 44_100;
            for (long sent = 1; ; sent++) {
                out.write(frame);
                long ahead = start + sent * frameNanos - System.nanoTime();
                if (ahead > 0) {
                    out.flush();
                    Thread.sleep(ahead / 1_000_000);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listening(host, -1);
        }
    }

    static synchronized void listening(String host, int change) {
        current += change;
        peak = Math.max(peak, current);
        listenersByHost.merge(host, change, Integer::sum);
        listenersByHost.values().remove(0);
        System.out.println("listener " + (change > 0 ? "joined" : "left") + " from " + host + ", now " + current);
    }

    static String song() {
        return SONGS[(int) ((System.currentTimeMillis() - START) / SONG_MILLIS % SONGS.length)];
    }

    static void status(HttpExchange ex) throws IOException {
        String line;
        synchronized (StationServer.class) {
            line = current + ",1," + peak + "," + max + "," + listenersByHost.size() + "," + bitrate + "," + song();
        }
        send(ex, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
