/*
 * Runs a minimal HTTP/1.1 server on raw sockets so a browser on the same network can send audio
 * files into a local directory. Every request path must start with a random token prefix: a GET of
 * the bare prefix returns an upload page, and a POST to upload?name=… streams its body into a
 * .part file. When the body is complete, the .part file is renamed to an audio extension and
 * passed to the Listener. start() binds a free port, and an accept thread hands each socket to a
 * two-thread pool. stop() clears the shared running flag and closes the server, every tracked
 * socket and the pool.
 */
package com.echo.music.purple;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/** Wi-Fi file receiver: serves the upload page and stores uploaded audio files. */
public final class TransferServer {
    /**
     * Called on a worker thread after the upload is renamed, with the cleaned client file name. If
     * it throws, the saved file is deleted and the client gets a 500.
     */
    public interface Listener { void received(File file, String name) throws Exception; }

    /**
     * 100 MiB, or 104,857,600 bytes, which is the same limit the page script checks before
     * sending.
     */
    private static final long MAX_FILE = 100L * 1024L * 1024L;
    private static final String[] AUDIO = {"mp3","wav","m4a","ogg","aac","flac","webm"};

    /**
     * token is 32 lowercase hex characters made from 16 random bytes. port stays 0 until start()
     * binds.
     */
    public final String token; public int port;
    private final Listener listener;
    private File directory;
    private ServerSocket server;
    /**
     * Volatile so the accept thread and the workers see the false written by stop().
     */
    private volatile boolean running;
    /**
     * At most two requests are handled at once, and further accepted sockets wait in the pool's
     * queue.
     */
    private ExecutorService workers = Executors.newFixedThreadPool(2);
    /**
     * The set is synchronized, but stop() must still hold its lock while iterating it.
     */
    private Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());

    public TransferServer(File directory, Listener listener) {
        this.directory = directory; this.listener = listener;
        byte[] random = new byte[16]; new SecureRandom().nextBytes(random);
        // b & 255 maps each signed byte to 0–255, so -1 formats as "ff" and every byte gives
        // exactly two digits.
        StringBuilder hex = new StringBuilder(); for (byte b : random) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        token = hex.toString();
    }

    public void start() throws IOException {
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Could not open phone storage");
        // Binding to port 0 lets the system pick a free port, which is read back only after the
        // bind.
        server = new ServerSocket(); server.bind(new InetSocketAddress(0)); port = server.getLocalPort(); running = true;
        new Thread(new Runnable() { public void run() {
            while (running) { try {
                // The 60-second read timeout makes a stalled client fail in handle() instead of
                // holding a worker forever. The socket is registered before it is queued so stop()
                // can close it either way.
                final Socket socket = server.accept(); socket.setSoTimeout(60000); sockets.add(socket);
                try { workers.execute(new Runnable() { public void run() { handle(socket); } }); }
                catch (RejectedExecutionException e) { socket.close(); }
            } catch (IOException e) { if (running) stop(); } }
        }}, "EchoTransfer").start();
    }

    public void stop() {
        // Closing the server socket is what unblocks the pending accept().
        running = false; try { if (server != null) server.close(); } catch (Exception ignored) {}
        synchronized (sockets) { for (Socket s : sockets) { try { s.close(); } catch (Exception ignored) {} } }
        // shutdownNow interrupts the workers, but their blocked socket reads end only because the
        // sockets were closed first.
        workers.shutdownNow();
    }

    /**
     * Reads one byte at a time up to LF and drops CR, so "GET / HTTP/1.1\r\n" gives "GET /
     * HTTP/1.1". It returns null only at end of stream with nothing read, and an unterminated last
     * line is still returned.
     */
    static String line(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) { int b = in.read(); if (b == -1 || b == '\n') return b == -1 && out.size() == 0 ? null : out.toString("UTF-8"); if (b != '\r') out.write(b); if (out.size() > max) throw new IOException("Header too large"); }
    }

    /**
     * Reads and drops the rest of a refused body: a socket closed with unread data resets the
     * connection, and the client then never reads the reply.
     */
    static void drain(InputStream in, long length) throws IOException { while (length > 0) { long skipped = in.skip(length); if (skipped <= 0) return; length -= skipped; } }

    /**
     * Parses the request, routes it, and answers once; the finally block always closes and
     * unregisters the socket.
     */
    void handle(Socket socket) {
        File part = null; try {
            InputStream input = new BufferedInputStream(socket.getInputStream());
            // A null line means the client closed without sending anything, so no reply is
            // written.
            String requestLine = line(input, 4096); if (requestLine == null) return;
            String[] p = requestLine.split(" "); if (p.length < 2) { respond(socket,400,"Bad request","text/plain"); return; }
            Map<String,String> headers = new HashMap<String,String>(); String line; int headerBytes = 0;
            // Header size is capped by summing character counts up to 32768. Names are lowercased,
            // a repeated header keeps its last value, and lines without a name before the colon
            // are skipped.
            while ((line = line(input, 8192)) != null && !line.isEmpty()) { headerBytes += line.length(); if (headerBytes > 32768) throw new IOException("Header too large"); int c = line.indexOf(':'); if (c > 0) headers.put(line.substring(0,c).trim().toLowerCase(Locale.ROOT), line.substring(c+1).trim()); }
            // The query string is kept inside action, so the routing below sees, for example,
            // "upload?name=a.mp3".
            String path = p[1]; String prefix = "/" + token + "/"; if (!path.startsWith(prefix)) { respond(socket,403, "Open the full transfer address shown on your phone.", "text/plain"); return; }
            String action = path.substring(prefix.length());
            if (p[0].equals("GET") && action.isEmpty()) { respond(socket,200,page(),"text/html; charset=utf-8"); return; }
            if (!p[0].equals("POST") || !action.startsWith("upload?")) { respond(socket,404,"Not found","text/plain"); return; }

            if (headers.containsKey("transfer-encoding")) { respond(socket,400,"File size is required.","text/plain"); return; }
            // A missing header makes parseLong(null) throw, which yields the 411 reply.
            long length; try { length = Long.parseLong(headers.get("content-length")); } catch (Exception e) { respond(socket,411,"File size is required.","text/plain"); return; }
            if (length <= 0 || length > MAX_FILE) { respond(socket,413,"Choose a non-empty audio file up to 100 MB.","text/plain"); return; }
            // If name= appears more than once the last one wins. URLDecoder also turns '+' into a
            // space.
            String decodedName = null; for (String item : action.substring(action.indexOf('?') + 1).split("&")) if (item.startsWith("name=")) decodedName = URLDecoder.decode(item.substring(5), "UTF-8");
            if (decodedName == null) { respond(socket,400,"A filename is required.","text/plain"); return; }
            // Keep only the final file-name component, also for Windows-style paths.
            String incomingName = decodedName.replace('\\', '/');
            int nameSlash = incomingName.lastIndexOf('/');
            // "C:\Music\song.mp3" becomes "song.mp3", and control characters are removed.
            String originalName = incomingName.substring(nameSlash + 1).replaceAll("[\\p{Cntrl}]", "");
            // Keeping the last 180 characters preserves the extension.
            if (originalName.length() > 180) originalName = originalName.substring(originalName.length() - 180);
            // "Track.MP3" gives "mp3". A name without a dot makes the whole name the candidate
            // extension.
            String ext = originalName.substring(originalName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            if (!Arrays.asList(AUDIO).contains(ext)) { drain(input, length); respond(socket,415,"Choose MP3, WAV, M4A, OGG, AAC, FLAC or WebM audio.","text/plain"); return; }
            // Requires 2 MiB of headroom (2L << 20 = 2,097,152 bytes) beyond the body size.
            if (directory.getUsableSpace() < length + (2L << 20)) { drain(input, length); respond(socket,507,"Your phone does not have enough free space.","text/plain"); return; }

            // Files on disk get UUID names, and only the listener sees the client's name. The
            // .part suffix means a partial upload never carries an audio extension.
            String id = UUID.randomUUID().toString(); part = new File(directory, id + ".part"); File finalFile = new File(directory, id + "." + ext);
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(part))) {
                byte[] buffer = new byte[32768];
                // Each read asks for at most the remaining length, so nothing past Content-Length
                // is consumed. End of stream before the full length aborts the upload.
                while (length > 0) { int read = input.read(buffer, 0, (int) Math.min(buffer.length, length)); if (read < 0) throw new IOException("Upload interrupted"); out.write(buffer, 0, read); length -= read; }
            }
            // An upload that finishes after stop() is discarded instead of being renamed.
            if (!running) throw new IOException("Transfer stopped"); if (!part.renameTo(finalFile)) throw new IOException("Could not save audio");
            try { listener.received(finalFile, originalName); } catch (Exception e) { finalFile.delete(); throw e; }
            respond(socket,201,"Saved on your phone","text/plain");
        } catch (Exception e) {
            // Removes the partial file. The 500 reply may itself fail on a closed or timed-out
            // socket, and that failure is ignored.
            if (part != null) part.delete(); try { respond(socket,500,"Transfer failed. Keep the app open and try again.","text/plain"); } catch (Exception ignored) {}
        } finally { try { socket.close(); } catch (Exception ignored) {} sockets.remove(socket); }
    }

    /**
     * Only 200 and 201 get their own reason phrase; any other status reads "Error". Content-Length
     * counts UTF-8 bytes, and each connection carries exactly one request.
     */
    static void respond(Socket socket,int status,String message,String type) throws IOException { byte[] body = message.getBytes(StandardCharsets.UTF_8); String label=status==200?"OK":status==201?"Created":"Error"; OutputStream out=socket.getOutputStream(); out.write(("HTTP/1.1 "+status+" "+label+"\r\nContent-Type: "+type+"\r\nContent-Length: "+body.length+"\r\nConnection: close\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\n\r\n").getBytes(StandardCharsets.UTF_8)); out.write(body); out.flush(); }

    /**
     * The script sends the chosen files one after another. Its relative URL 'upload?name=…'
     * resolves against "/token/" and so reaches the POST route.
     */
    static String page() { return "<!doctype html><html lang='en'><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><title>Echo — Send music</title><style>body{background:#111413;color:#eef3e8;font:16px system-ui;margin:0}main{max-width:620px;margin:8vh auto;padding:28px}h1{color:#b8ed72;font-size:52px;letter-spacing:-2px}h2{font-size:30px}p{color:#a6b69a;line-height:1.7}label{display:block;border:1px dashed #64764f;background:#20291b;border-radius:15px;padding:35px 20px;margin:25px 0}input{font:inherit;max-width:100%;display:block;margin-top:15px;color:#dce9cf}button{background:#b8ed72;color:#182012;border:0;border-radius:8px;font:600 16px system-ui;padding:14px 22px;cursor:pointer}button:disabled{opacity:.45}li{padding:12px 0;overflow-wrap:anywhere}small{color:#a6b69a}</style><main><h1>echo.</h1><h2>From your computer.<br>Into your pocket.</h2><p>Send audio directly to your phone. Keep Echo open on the phone and both devices on the same Wi-Fi. Songs are saved for offline playback.</p><form id='form'><label>Choose your music<input id='files' type='file' multiple accept='audio/*,.mp3,.wav,.m4a,.ogg,.aac,.flac,.webm' required></label><button id='send'>Send to phone</button></form><p><small>MP3, WAV, M4A, OGG, AAC, FLAC, WebM · Up to 100 MB each</small></p><ul id='results'></ul></main><script>document.getElementById('form').onsubmit=async e=>{e.preventDefault();const button=document.getElementById('send');const files=document.getElementById('files');button.disabled=true;files.disabled=true;for(const file of files.files){const row=document.createElement('li');document.getElementById('results').append(row);row.textContent=file.name+' — Sending…';try{if(file.size>104857600)throw Error('Maximum file size is 100 MB');const response=await fetch('upload?name='+encodeURIComponent(file.name),{method:'POST',body:file,headers:{'Content-Type':'application/octet-stream'}});const message=await response.text();if(!response.ok)throw Error(message);row.textContent=file.name+' — Saved on your phone';row.style.color='#b8ed72';}catch(error){row.textContent=file.name+' — '+error.message;row.style.color='#f2a0a0';}}button.disabled=false;files.disabled=false;};</script></html>"; }
}
