/*
 * Sends one request to the account service and returns its JSON reply. A null body makes a GET, a
 * non-null body a POST, and a non-empty token goes in a bearer header. Status errors come back as
 * ApiError with the HTTP status, which AccessCheck reads to spot a revoked session.
 */
package com.echo.music.purple;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class AuthApi {
    /**
     * The cmt.accounts system property can override the base; endpoints are appended as is, so
     * "me" becomes BASE + "me" and the base must end with a slash.
     */
    public static final String BASE =
            System.getProperty("cmt.accounts", "https://echo-music-accounts.example/api/auth/");

    /**
     * status holds the HTTP code, set both for error replies and for replies whose body is not
     * JSON.
     */
    public static class ApiError extends Exception {
        public final int status;

        ApiError(String message, int status) {
            super(message);
            this.status = status;
        }
    }

    public static JSONObject call(String endpoint, JSONObject body, String token) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(BASE + endpoint).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        // With redirects off, a 3xx reply is read as is and ends in ApiError, since it falls
        // outside 200 to 299.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Echo-Client", "android");
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length streaming sends the exact Content-Length and writes the body
                // without buffering it again.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // Codes of 400 or more read the error stream, which can be null; the body then stays
            // empty and fails to parse below.
            InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (input != null) try (InputStream source = input) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    // Replies are capped at 32768 bytes: 16 full 2048-byte reads pass, and one
                    // more byte throws IOException rather than ApiError.
                    if (output.size() + read > 32768) throw new IOException("Invalid account response");
                    output.write(buffer, 0, read);
                }
            }
            JSONObject response;
            // An empty or non-JSON body becomes ApiError with a generic message and the real
            // status, even for a 2xx code.
            try { response = new JSONObject(output.toString("UTF-8")); } catch (Exception parseError) {
                throw new ApiError("Could not reach the account service. Try again.", status);
            }
            if (status < 200 || status >= 300) {
                throw new ApiError(response.optString("error", "Please try again."), status);
            }
            return response;
        } finally {
            // The connection is released on every path, including thrown errors.
            connection.disconnect();
        }
    }
}
