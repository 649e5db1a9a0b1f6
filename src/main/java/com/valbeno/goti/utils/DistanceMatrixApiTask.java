/*
 * Fetches a URL's body as text on a background thread. download is static so that TaskBack reuses
 * it inside its own background work.
 */
package com.valbeno.goti.utils;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

//Downloads a Distance Matrix answer; an empty string when it can't
public class DistanceMatrixApiTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... url) {
        return download(url[0]);
    }

    static String download(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body 4 KB at a time until read returns -1 at end of stream. It decodes
            // the bytes as UTF-8 only once at the end, so a multi-byte character split across two
            // chunks stays whole.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
