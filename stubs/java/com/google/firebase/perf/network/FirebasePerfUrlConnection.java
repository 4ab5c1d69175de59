// Plain stand-in for Firebase Performance Monitoring (com.google.firebase.perf), which can't be
// had here. Opens the stream directly, without measuring anything.
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
