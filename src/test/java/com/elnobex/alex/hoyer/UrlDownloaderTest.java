/*
 * Checks that a download stopped by its listener ends early and deletes the partly written file.
 */
package com.elnobex.alex.hoyer;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlDownloaderTest {
    @Test
    public void stopByTheListenerRemovesThePartialFile() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server sends 100000 bytes, far more than one 1000-byte chunk, so the download would
        // go on if it were not stopped.
        server.createContext("/big.mp3", x -> {
            x.sendResponseHeaders(200, 100000);
            x.getResponseBody().write(new byte[100000]);
            x.close();
        });
        server.start();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "big.mp3");
        // A one-element array lets the anonymous listener count its calls.
        int[] calls = {0};
        try {
            UrlDownloader.download("http://127.0.0.1:" + server.getAddress().getPort() + "/big.mp3", file,
                null, null, new UrlDownloader.Listener() {
                    public boolean onProgress(long bytes) {
                        calls[0]++;
                        // On the first call the file already exists, so this returns true. The
                        // test expects that to end the download after exactly one call.
                        return file.exists(); // stop once written
                    }
                    public void setTotalBytes(long total) {
                    }
                    public int getChunkSize() {
                        return 1000;
                    }
                });
        } finally {
            server.stop(0);
        }
        assertEquals(1, calls[0]);
        assertFalse(file.exists());
    }
}
