/*
 * Stand-in for ExoPlayer's DefaultHttpDataSource, written for this project: reads a region of an
 * HTTP resource through HttpURLConnection, asking for it with a Range header.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSource implements HttpDataSource {

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;

    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final TransferListener<? super DefaultHttpDataSource> listener;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    private DataSpec dataSpec;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private boolean opened;
    /** Length of the opened region, or C.LENGTH_UNSET. */
    private long bytesToRead;
    private long bytesRead;
    /** Length of the whole resource, kept after close until the next open. */
    private long contentLength = C.LENGTH_UNSET;

    public DefaultHttpDataSource(String userAgent, TransferListener<? super DefaultHttpDataSource> listener) {
        this(userAgent, listener, DEFAULT_CONNECT_TIMEOUT_MILLIS, DEFAULT_READ_TIMEOUT_MILLIS, false);
    }

    public DefaultHttpDataSource(String userAgent, TransferListener<? super DefaultHttpDataSource> listener,
            int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    /** Length of the whole resource from the last open (also after close), or C.LENGTH_UNSET. */
    public long getContentLength() {
        return contentLength;
    }

    /** Whether a connection is open. */
    public boolean hasConnection() {
        return connection != null;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        close();
        this.dataSpec = dataSpec;
        this.bytesRead = 0;
        this.contentLength = C.LENGTH_UNSET;
        int responseCode;
        try {
            connection = makeConnection(dataSpec);
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            closeConnectionQuietly();
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec);
        }
        // Only 200 and 206 pass, unlike ExoPlayer, which accepts any 2xx code and otherwise throws
        // an InvalidResponseCodeException.
        if (responseCode != 200 && responseCode != 206) {
            closeConnectionQuietly();
            throw new HttpDataSourceException("Response code " + responseCode + " for " + dataSpec.uri, dataSpec);
        }

        long bytesToSkip = 0;
        long replyLength = connection.getContentLengthLong();
        if (responseCode == 206) {
            // Content-Range: bytes <first>-<last>/<total or *>
            String range = connection.getHeaderField("Content-Range");
            if (range != null) {
                int dash = range.indexOf('-');
                int slash = range.indexOf('/');
                try {
                    if (slash > 0 && dash > 0 && dash < slash) {
                        long first = Long.parseLong(range.substring(range.indexOf(' ') + 1, dash).trim());
                        long last = Long.parseLong(range.substring(dash + 1, slash).trim());
                        // The range's length replaces Content-Length here; ExoPlayer keeps the
                        // larger of the two when they differ.
                        replyLength = last - first + 1;
                    }
                    String total = slash > 0 ? range.substring(slash + 1).trim() : "*";
                    if (!total.equals("*")) {
                        contentLength = Long.parseLong(total);
                    }
                } catch (NumberFormatException e) {
                    // Lengths stay as they are.
                }
            }
        } else {
            // A 200 reply holds the whole resource: skip forward to the position.
            contentLength = replyLength;
            bytesToSkip = dataSpec.position;
            if (replyLength != C.LENGTH_UNSET) {
                replyLength -= dataSpec.position;
            }
        }
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesToRead = dataSpec.length;
        } else {
            bytesToRead = replyLength < 0 ? C.LENGTH_UNSET : replyLength;
        }

        try {
            inputStream = connection.getInputStream();
            // The skip happens during open in this stub, while ExoPlayer skips on the first read.
            skipFully(bytesToSkip);
        } catch (IOException e) {
            closeConnectionQuietly();
            throw new HttpDataSourceException(e, dataSpec);
        }
        opened = true;
        if (listener != null) {
            listener.onTransferStart(this, dataSpec);
        }
        return bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesToRead != C.LENGTH_UNSET) {
            long remaining = bytesToRead - bytesRead;
            if (remaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            readLength = (int) Math.min(readLength, remaining);
        }
        if (inputStream == null) {
            throw new HttpDataSourceException("Not open", dataSpec);
        }
        int read;
        try {
            read = inputStream.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec);
        }
        // A stream that ends short of a known bytesToRead ends quietly here, unlike ExoPlayer,
        // which throws an EOFException.
        if (read < 0) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesRead += read;
        if (listener != null) {
            listener.onBytesTransferred(this, read);
        }
        return read;
    }

    /** The opened uri (as given in the DataSpec), or null when closed. */
    @Override
    public Uri getUri() {
        // ExoPlayer gives the connection's URL instead, which follows any redirects.
        return connection == null ? null : dataSpec.uri;
    }

    @Override
    public void close() throws HttpDataSourceException {
        closeConnectionQuietly();
        if (opened) {
            opened = false;
            if (listener != null) {
                listener.onTransferEnd(this);
            }
        }
    }

    private HttpURLConnection makeConnection(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(connectTimeoutMillis);
            c.setReadTimeout(readTimeoutMillis);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", userAgent);
            c.setRequestProperty("Accept-Encoding", "identity");
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String range = "bytes=" + dataSpec.position + "-";
                if (dataSpec.length != C.LENGTH_UNSET) {
                    range += (dataSpec.position + dataSpec.length - 1);
                }
                c.setRequestProperty("Range", range);
            }
            int code = c.getResponseCode();
            boolean redirect = code == 300 || code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
            if (!redirect) {
                return c;
            }
            String location = c.getHeaderField("Location");
            c.disconnect();
            if (location == null || redirects >= MAX_REDIRECTS) {
                throw new IOException("Bad redirect (" + code + ") from " + url);
            }
            URL next = new URL(url, location);
            boolean sameProtocol = next.getProtocol().equals(url.getProtocol());
            if (!sameProtocol && !(allowCrossProtocolRedirects
                    && (next.getProtocol().equals("http") || next.getProtocol().equals("https")))) {
                throw new IOException("Redirect from " + url + " to " + next + " not allowed");
            }
            url = next;
        }
    }

    private void skipFully(long bytesToSkip) throws IOException {
        byte[] skipBuffer = new byte[4096];
        while (bytesToSkip > 0) {
            int read = inputStream.read(skipBuffer, 0, (int) Math.min(bytesToSkip, skipBuffer.length));
            if (read < 0) {
                throw new EOFException("Reply ended before the position");
            }
            bytesToSkip -= read;
        }
    }

    private void closeConnectionQuietly() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        if (inputStream != null) {
            // A failed close is ignored here, unlike ExoPlayer, which throws an
            // HttpDataSourceException.
            try {
                inputStream.close();
            } catch (IOException e) {
                // Nothing to do.
            }
            inputStream = null;
        }
    }
}
