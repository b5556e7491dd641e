/*
 * Downloads a URL into a file in one blocking call. The call rejects non-2xx responses and listed
 * content types before the file is opened. It then copies the body in 8192-byte reads and asks the
 * listener for progress reports at chunk boundaries. A cancel, an exception or a final veto
 * deletes the partial file, and the connection is always disconnected.
 */
package com.elnobex.alex.hoyer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with HTTP GET. A download that does not finish leaves no file.
 */
final class UrlDownloader {
    /**
     * setTotalBytes is called once, before any data, with getContentLength, which is -1 when the
     * length is unknown. getChunkSize is read at the start and again after each report.
     */
    interface Listener {
        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);

        int getChunkSize();
    }

    static void download(String url, File file, String acceptHeader,
                         Collection<String> unacceptableContentTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            // getResponseCode sends the request; an error status throws before the target file is
            // opened, so an existing file stays untouched.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableContentTypes != null) {
                // Lowercased with Locale.US so matching ignores the default locale; entries must
                // be lowercase prefixes, e.g. "text/html" rejects "Text/HTML; charset=utf-8".
                String type = contentType.toLowerCase(Locale.US);
                for (String unacceptable : unacceptableContentTypes) {
                    if (type.startsWith(unacceptable))
                        throw new IOException("Unacceptable content type " + contentType + ": " + url);
                }
            }

            listener.setTotalBytes(connection.getContentLength());

            boolean complete = false;
            InputStream in = connection.getInputStream();
            // Opening the stream truncates any existing file at this path.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // Reports fire when the running total reaches a threshold. For example, with chunk
                // 10000 and full 8192-byte reads, there is no report at 8192, a report at 16384,
                // and the next threshold is 26384.
                long nextReport = listener.getChunkSize();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= nextReport) {
                        if (listener.onProgress(bytes))
                            return;
                        nextReport = bytes + listener.getChunkSize();
                    }
                }
                // A last report is always made, even for an empty body at 0 bytes; true here
                // discards a fully written file.
                complete = !listener.onProgress(bytes);
            } finally {
                out.close();
                in.close();
                // Also runs when read or write throws, since complete is only set after the loop
                // ends normally.
                if (!complete)
                    file.delete();
            }
        } finally {
            // Runs on every path, including HTTP status and content-type failures.
            connection.disconnect();
        }
    }
}
