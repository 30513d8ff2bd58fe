/*
 * Stand-in for the song catalogue's server (a storage bucket on the web): an HTTP server on 127.0.0.1
 * that serves meta.json and the songs it names from one folder. Its songs are tones that ffmpeg makes,
 * in the format the recorder plays: 16 kHz mono 16-bit PCM WAV.
 */
package catalogue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogueServer {
    private static final int SONG_SECONDS = 4;

    private final HttpServer mServer;

    /** Makes songCount songs and their meta.json in folder, and serves them. */
    public CatalogueServer(final File folder, int songCount) throws IOException, JSONException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        JSONArray tracks = new JSONArray();
        for (int i = 1; i <= songCount; i++) {
            makeSong(new File(folder, "song" + i + ".wav"), SONG_SECONDS, 200 + 50 * i);
            tracks.put(new JSONObject()
                    .put("name", "Song " + i)
                    .put("author", "Singer " + i)
                    .put("duration", SONG_SECONDS)
                    .put("pcm", "song" + i + ".wav")
                    .put("url", getAddress() + "/song" + i + ".wav"));
        }
        FileWriter meta = new FileWriter(new File(folder, "meta.json"));
        meta.write(new JSONObject().put("tracks", tracks).toString());
        meta.close();

        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(folder, exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        mServer.start();
    }

    /** The server's address, such as http://127.0.0.1:41234 */
    public String getAddress() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Writes a tone of the given length and pitch, 16 kHz mono, as a PCM WAV or an MP3 as the file is named. */
    public static void makeSong(File file, int seconds, int frequency) throws IOException {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "sine=frequency=" + frequency + ":duration=" + seconds,
                "-ar", "16000", "-ac", "1", file.getAbsolutePath())
                .redirectErrorStream(true).start();
        try {
            ffmpeg.getInputStream().skip(Long.MAX_VALUE);
            if (ffmpeg.waitFor() != 0) {
                throw new IOException("ffmpeg could not make " + file);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
