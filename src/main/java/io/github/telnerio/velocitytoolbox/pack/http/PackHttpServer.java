/*
 * Serves files from one folder through the JDK HTTP server and records each request's progress on
 * a DownloadTickets request. Every exchange first goes to tickets.begin, and the returned
 * request's trusted flag decides rate limiting: untrusted requests from one remote address less
 * than a second apart get 429. Only the last path segment is resolved against the folder. A
 * transfer in progress sits in the transfers set so that either its timer or close() can fail it,
 * and whichever removes it first acts.
 */
package io.github.telnerio.velocitytoolbox.pack.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.github.telnerio.velocitytoolbox.pack.http.DownloadTickets.Request;
import io.github.telnerio.velocitytoolbox.pack.http.DownloadTickets.Stage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class PackHttpServer implements AutoCloseable {
    private final DownloadTickets tickets; private final Path folder; private final long timeout; private final HttpServer server;
    private final Map<InetAddress, Long> untrusted = new ConcurrentHashMap<>(); private final Set<Request> transfers = ConcurrentHashMap.newKeySet();

    public PackHttpServer(DownloadTickets tickets, Path folder, InetSocketAddress address, long timeout) throws IOException {
        this.tickets = tickets; this.folder = folder; this.timeout = timeout; server = HttpServer.create(address, 0);
        // Each exchange runs on its own new thread, so a stalled transfer never blocks other
        // requests.
        server.createContext("/", this::handle); server.setExecutor(task -> new Thread(task).start()); server.start();
    }
    public InetSocketAddress address() { return server.getAddress(); }

    private void handle(HttpExchange exchange) {
        URI uri = exchange.getRequestURI(); boolean get = exchange.getRequestMethod().equals("GET"); Request request = tickets.begin(uri, get);
        try (exchange) {
            String path = uri.getPath(); Path file = folder.resolve(path.substring(path.lastIndexOf('/') + 1)); long now = System.nanoTime();
            // Trusted requests skip the map; an untrusted one stores its time and gets back the
            // time of the address's previous untrusted request.
            Long previous = request.trusted ? null : untrusted.put(exchange.getRemoteAddress().getAddress(), now);
            // Checks run in order: rate limit, then method, then file. For example, untrusted
            // requests at 0 s and 0.4 s give 429, while one at 1.2 s goes on to the method and
            // file checks.
            int status = previous != null && now - previous < 1_000_000_000L ? 429 : !get ? 405 : Files.isRegularFile(file) ? 200 : 404;
            if (status == 429) tickets.limited(uri);
            if (status != 200) { request.response(status); exchange.sendResponseHeaders(status, -1); return; }
            try (InputStream in = Files.newInputStream(file)) {
                long size = Files.size(file); request.sending(size); transfers.add(request);
                // If the transfer already left the set, the timer does nothing; otherwise it marks
                // TIMED_OUT and closes the exchange, which makes a blocked write fail.
                CompletableFuture.delayedExecutor(timeout, TimeUnit.MILLISECONDS).execute(() -> { if (transfers.remove(request)) { request.failed(Stage.TIMED_OUT, "HTTP transfer exceeded " + timeout + " ms"); exchange.close(); } });
                // The JDK server reads a length of 0 as chunked and -1 as no body, so an empty
                // file is sent as -1.
                exchange.sendResponseHeaders(200, size == 0 ? -1 : size); OutputStream out = exchange.getResponseBody(); byte[] buffer = new byte[65536];
                // The wrapped read returns -1 on a file error after recording it, which ends the
                // loop; bytes are counted only after each write succeeds.
                for (int n; (n = read(in, buffer, request)) > 0; request.wrote(n)) out.write(buffer, 0, n);
                out.close(); request.complete();
            }
        } catch (IOException e) { request.failed(request.diagnostic().stage() == Stage.REQUESTED ? Stage.FILE_ERROR : Stage.INTERRUPTED, e.toString()); }
        finally { transfers.remove(request); request.closing(); request.finish(); }
    }
    /**
     * Records a read failure as FILE_ERROR instead of throwing, so the caller's catch does not
     * record it a second time as INTERRUPTED.
     */
    private static int read(InputStream in, byte[] buffer, Request request) { try { return in.read(buffer); } catch (IOException e) { request.failed(Stage.FILE_ERROR, e.toString()); return -1; } }

    /**
     * Active transfers are marked STOPPED before the server stops, so their stage is set by the
     * time close returns.
     */
    @Override public void close() { transfers.forEach(request -> request.failed(Stage.STOPPED, "HTTP server stopped")); server.stop(0); }
}
