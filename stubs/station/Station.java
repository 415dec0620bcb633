// Stand-in for the servers the media service reaches: a radio station (endless WAV stream with ICY
// metadata, a WAV file, .m3u/.pls playlists), the TuneGenie API and a music-search service, and the
// artwork images they name. Not a real station.
// Run: java stubs/station/Station.java PORT [SECONDS_PER_SONG]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class Station {
    static final String NAME = "Lantern Hill Radio";
    static final String[][] SONGS = {
        {"Velvet Harbor", "Midnight Ferry"},
        {"The Copper Kites", "Paper Lanterns"},
        {"Mira Okonde", "Salt & Honey"},
        {"Glass Orchard", "Northbound"},
        {"Dusty Ravel", "Seven Small Rooms"},
        {"Nova Tamsin", "Quiet Satellite"},
    };
    static final int RATE = 8000, BYTES_PER_SEC = RATE * 2, METAINT = 8000;
    static final long START = System.currentTimeMillis();
    // Over the 5 s a rebuffering player waits for: under Robolectric it plays in such bursts
    static long secondsPerSong = 6;
    static int port;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        port = Integer.parseInt(args[0]);
        if (args.length > 1) secondsPerSong = Math.max(1, Long.parseLong(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Station::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Station on http://127.0.0.1:" + port + "/ (stream, stream.m3u, stream.pls, song.wav)");
    }

    static int onAir() {
        return (int) (((System.currentTimeMillis() - START) / (secondsPerSong * 1000)) % SONGS.length);
    }

    static String slug(String s) {
        return s.toLowerCase().replaceAll("[^a-z0-9]", "-");
    }

    /** The artwork name of a song: its artist's and title's slugs. */
    static String artName(String[] song) {
        return slug(song[0]) + "-" + slug(song[1]);
    }

    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static double pitch(int song) {
        return 220 + 55 * song;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return m;
        for (String p : q.split("&")) {
            int i = p.indexOf('=');
            String k = i < 0 ? p : p.substring(0, i), v = i < 0 ? "" : p.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port);
            if (path.equals("/stream")) stream(ex);
            else if (path.equals("/song.wav")) songWav(ex);
            else if (path.equals("/stream.m3u"))
                send(ex, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + NAME + "\n" + base + "/stream\n");
            else if (path.equals("/stream.pls"))
                send(ex, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream\nTitle1="
                        + NAME + "\nLength1=-1\nVersion=2\n");
            else if (path.startsWith("/tunegenie/")) {
                String[] s = SONGS[onAir()];
                String a = slug(s[0]), t = slug(s[1]);
                json(ex, "{\"meta\":{\"base_url\":\"" + esc(base) + "/tg\"},\"response\":[{\"artist\":\"" + esc(s[0])
                        + "\",\"song\":\"" + esc(s[1]) + "\",\"songlink\":\"/" + a + "/" + t + "/\",\"sslg\":\"" + t
                        + "\",\"aslg\":\"" + a + "\"}]}");
            } else if (path.equals("/v1/music/track/") || path.equals("/v1/music/track")) {
                Map<String, String> q = query(ex);
                String art = "";
                for (String[] s : SONGS)
                    if (slug(s[1]).equals(q.get("sslg")) && slug(s[0]).equals(q.get("aslg")))
                        art = base + "/art/" + artName(s) + ".png";
                json(ex, "{\"response\":{\"artwork\":\"" + esc(art) + "\"}}");
            } else if (path.equals("/search")) {
                String term = query(ex).getOrDefault("term", "").toLowerCase();
                List<String> hits = new ArrayList<>();
                for (String[] s : SONGS)
                    if (term.contains(s[0].toLowerCase()) && term.contains(s[1].toLowerCase()))
                        hits.add("{\"artistName\":\"" + esc(s[0]) + "\",\"trackName\":\"" + esc(s[1])
                                + "\",\"artworkUrl100\":\"" + esc(base) + "/art/" + artName(s) + ".png\"}");
                json(ex, "{\"resultCount\":" + hits.size() + ",\"results\":[" + String.join(",", hits) + "]}");
            } else if (path.startsWith("/art/") && path.endsWith(".png")) art(ex, path.substring(5, path.length() - 4));
            else send(ex, 404, "text/plain", "not found\n");
        } catch (IOException e) {
            // client went away
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body);
    }

    static void art(HttpExchange ex, String name) throws IOException {
        boolean known = false;
        for (String[] s : SONGS) known |= name.equals(artName(s));
        if (!known) { send(ex, 404, "text/plain", "no such artwork\n"); return; }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // Every known artwork is a flat 64×64 square in one colour taken from the name's hash, not
        // a picture of a cover.
        int rgb = name.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    static byte[] wavHeader(int dataSize) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(BYTES_PER_SEC)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        return b.array();
    }

    /** Fills buf with 16-bit LE sine samples at freq, continuing from phase[0]. */
    static void tone(byte[] buf, int off, int len, double freq, double[] phase) {
        for (int i = off; i + 1 < off + len; i += 2) {
            short v = (short) (Math.sin(phase[0]) * 8000);
            buf[i] = (byte) v;
            buf[i + 1] = (byte) (v >> 8);
            phase[0] += 2 * Math.PI * freq / RATE;
        }
        phase[0] %= 2 * Math.PI;
    }

    static void songWav(HttpExchange ex) throws IOException {
        int seconds = 3;
        try { seconds = Integer.parseInt(query(ex).getOrDefault("seconds", "3")); } catch (NumberFormatException e) { }
        seconds = Math.max(1, Math.min(seconds, 600));
        int dataSize = seconds * BYTES_PER_SEC;
        byte[] file = new byte[44 + dataSize];
        System.arraycopy(wavHeader(dataSize), 0, file, 0, 44);
        tone(file, 44, dataSize, pitch(onAir()), new double[1]);
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        // Only a single "bytes=first-last" or "bytes=first-" range is honoured. A suffix range
        // such as bytes=-500, or a request for several ranges, fails this pattern and gets the
        // whole file with 200, which HTTP allows a server to do when it ignores Range.
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] r = range.substring(6).split("-", -1);
            long from = Long.parseLong(r[0]);
            long to = r[1].isEmpty() ? file.length - 1 : Math.min(Long.parseLong(r[1]), file.length - 1);
            if (from >= file.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                send(ex, 416, "text/plain", "range not satisfiable\n");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(206, to - from + 1);
            ex.getResponseBody().write(file, (int) from, (int) (to - from + 1));
            return;
        }
        send(ex, 200, "audio/wav", file);
    }

    static void stream(HttpExchange ex) throws IOException {
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        if (icy) {
            ex.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
            ex.getResponseHeaders().set("icy-name", NAME);
        }
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        long[] sinceMeta = {0, -1}; // audio bytes since the last block, the song last announced
        long began = System.currentTimeMillis(), sent = 0;
        double[] phase = new double[1];
        byte[] chunk = new byte[BYTES_PER_SEC / 10];
        // An endless stream has no true data length, so the header claims a near-maximal one. A
        // WAV file normally states the exact size of its data chunk.
        write(out, wavHeader(0x7FFFFFF0), icy, sinceMeta);
        sent += 44;
        while (true) {
            long due = 2L * BYTES_PER_SEC + (System.currentTimeMillis() - began) * BYTES_PER_SEC / 1000;
            if (sent >= due) {
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
                continue;
            }
            tone(chunk, 0, chunk.length, pitch(onAir()), phase);
            write(out, chunk, icy, sinceMeta);
            sent += chunk.length;
            out.flush();
        }
    }

    /**
     * Writes audio bytes, inserting an ICY metadata block after every METAINT audio bytes: the
     * title when the song has changed since the last block, else an empty block.
     */
    static void write(OutputStream out, byte[] b, boolean icy, long[] sinceMeta) throws IOException {
        if (!icy) { out.write(b); return; }
        int off = 0;
        while (off < b.length) {
            int n = (int) Math.min(b.length - off, METAINT - sinceMeta[0]);
            out.write(b, off, n);
            off += n;
            sinceMeta[0] += n;
            if (sinceMeta[0] == METAINT && sinceMeta[1] == onAir()) {
                out.write(0);
                sinceMeta[0] = 0;
            } else if (sinceMeta[0] == METAINT) {
                sinceMeta[1] = onAir();
                String[] s = SONGS[(int) sinceMeta[1]];
                byte[] text = ("StreamTitle='" + s[0] + " - " + s[1] + "';").getBytes(StandardCharsets.UTF_8);
                int blocks = (text.length + 15) / 16;
                byte[] meta = new byte[1 + blocks * 16];
                meta[0] = (byte) blocks;
                System.arraycopy(text, 0, meta, 1, text.length);
                out.write(meta);
                sinceMeta[0] = 0;
            }
        }
    }
}
