// Replacement for the offline video SDK that this extension plugs into, which is not to be had here:
// only the members the extension calls.
package com.briridor.virtuososdk.proxy;

import java.io.IOException;
import java.io.InterruptedIOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.Source;
import okio.Timeout;

/**
 * Splits one upstream source in two. What the caller reads from original() comes from upstream
 * and is handed on to mirror(), whose reads (on another thread) wait until the original side has
 * read more, and end once the original side has reached its end or been closed and every
 * handed-on byte is read.
 */
public class MirroredSource {
    private final BufferedSource upstream;
    private final Buffer handedOn = new Buffer();
    private boolean originalDone;

    public MirroredSource(BufferedSource upstream) {
        this.upstream = upstream;
    }

    public Source original() {
        return new Source() {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = upstream.read(sink, byteCount);
                synchronized (MirroredSource.this) {
                    if (read == -1) {
                        originalDone = true;
                    } else {
                        sink.copyTo(handedOn, sink.size() - read, read);
                    }
                    MirroredSource.this.notifyAll();
                }
                return read;
            }

            @Override
            public Timeout timeout() {
                return upstream.timeout();
            }

            @Override
            public void close() throws IOException {
                synchronized (MirroredSource.this) {
                    originalDone = true;
                    MirroredSource.this.notifyAll();
                }
                upstream.close();
            }
        };
    }

    public Source mirror() {
        return new Source() {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                synchronized (MirroredSource.this) {
                    while (handedOn.size() == 0 && !originalDone) {
                        try {
                            MirroredSource.this.wait();
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                    }
                    return handedOn.size() == 0 ? -1 : handedOn.read(sink, byteCount);
                }
            }

            @Override
            public Timeout timeout() {
                return Timeout.NONE;
            }

            @Override
            public void close() {
            }
        };
    }
}
