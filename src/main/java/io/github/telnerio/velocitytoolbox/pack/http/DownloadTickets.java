/*
 * Issues short-lived download tickets that tag a URL with a random vtb query parameter, then
 * matches incoming requests back to them to decide trust and to record transfer progress. issue
 * creates and stores a ticket. begin looks one up by its vtb value and file name and attaches a
 * new Request. Transfer code then drives that Request through its stages, and the ticket's
 * diagnostic reports the latest one. All access to the ticket map is synchronized on the instance.
 */
package io.github.telnerio.velocitytoolbox.pack.http;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class DownloadTickets {
    public enum Stage { NOT_REQUESTED, REQUESTED, RESPONDED, SENDING, SENT, TIMED_OUT, INTERRUPTED, FILE_ERROR, STOPPED }

    /**
     * expectedBytes stays -1 until sending reports a length, and elapsedMs is whole milliseconds.
     */
    public record Diagnostic(int status, Stage stage, long bytes, long expectedBytes, long elapsedMs, String error) { }

    /**
     * A ticket's first four matched download requests are trusted; later ones carrying the same
     * ticket are not.
     */
    public static final int TRUSTED_USES = 4;
    private final Map<String, Ticket> tickets = new HashMap<>();

    public final class Ticket implements AutoCloseable {
        private final String id = UUID.randomUUID().toString(), path; private final long expires; private final String url; private volatile boolean limited; private volatile Request request; private int uses;
        /**
         * The TTL is in milliseconds, capped at one day, and turned into a nanoTime deadline. The
         * id is appended after & or ? depending on whether the URL already has a query.
         */
        private Ticket(String url, long ttl) { this.path = fileName(URI.create(url)); this.expires = System.nanoTime() + Math.min(ttl, 86_400_000L) * 1_000_000L; this.url = url + (url.contains("?") ? "&" : "?") + "vtb=" + id; }
        /**
         * Reports only the most recent Request begun for this ticket, or a NOT_REQUESTED
         * placeholder before any.
         */
        public String url() { return url; } public boolean limited() { return limited; } public Diagnostic diagnostic() { Request current = request; return current == null ? new Diagnostic(0, Stage.NOT_REQUESTED, 0, -1, 0, "") : current.diagnostic(); }
        /**
         * Removes the ticket so later requests carrying its id no longer match.
         */
        @Override public void close() { synchronized (DownloadTickets.this) { tickets.remove(id); } }
    }

    static final class Request {
        final boolean trusted; private final long started = System.nanoTime(); private volatile int status; private volatile Stage stage = Stage.REQUESTED; private volatile long bytes; private volatile long expectedBytes = -1; private volatile String error = ""; private volatile long finished;
        Request(boolean trusted) { this.trusted = trusted; }
        synchronized void response(int status) { if (!failed()) { this.status = status; stage = Stage.RESPONDED; } }
        synchronized void sending(long expected) { if (!failed()) { status = 200; expectedBytes = expected; stage = Stage.SENDING; } }
        void wrote(int count) { bytes += count; }
        synchronized void complete() { if (stage == Stage.SENDING) stage = Stage.SENT; }
        /**
         * Flattens the message to one line of at most 300 characters and stamps the finish time.
         * Calls made while the request is SENT, TIMED_OUT, STOPPED or FILE_ERROR are ignored.
         */
        synchronized void failed(Stage nextStage, String message) { if (stage == Stage.SENT || stage == Stage.TIMED_OUT || stage == Stage.STOPPED || stage == Stage.FILE_ERROR) return; error = message.replace('\r', ' ').replace('\n', ' '); if (error.length() > 300) error = error.substring(0, 300); stage = nextStage; finish(); }
        /**
         * A transfer still in SENDING here is recorded as INTERRUPTED; other stages are left as
         * they are.
         */
        synchronized void closing() { if (stage == Stage.SENDING) failed(Stage.INTERRUPTED, "HTTP transfer closed before completion"); }
        private boolean failed() { return stage == Stage.TIMED_OUT || stage == Stage.INTERRUPTED || stage == Stage.FILE_ERROR || stage == Stage.STOPPED; }
        synchronized void finish() { if (finished == 0) finished = System.nanoTime(); }
        /**
         * Elapsed time runs to the finish stamp if set, otherwise to now.
         */
        Diagnostic diagnostic() { long end = finished == 0 ? System.nanoTime() : finished; return new Diagnostic(status, stage, bytes, expectedBytes, Math.max(0, end - started) / 1_000_000L, error); }
    }

    /**
     * uses is incremented only when a ticket matches, so uses 0 to 3 give trusted requests and the
     * fifth match is untrusted.
     */
    synchronized Request begin(URI uri, boolean download) { Ticket ticket = download ? find(uri) : null; Request request = new Request(ticket != null && ticket.uses++ < TRUSTED_USES); if (ticket != null) ticket.request = request; return request; }

    /**
     * Expired tickets are purged on each call; with 4096 live tickets it returns null instead of
     * issuing.
     */
    public synchronized Ticket issue(String url, long ttl) { long current = System.nanoTime(); tickets.values().removeIf(t -> t.expires <= current); if (tickets.size() >= 4096) return null; Ticket ticket = new Ticket(url, ttl); tickets.put(ticket.id, ticket); return ticket; }
    public synchronized void limited(URI uri) { Ticket ticket = find(uri); if (ticket != null) ticket.limited = true; }
    /**
     * A vtb value counts only if its ticket is unexpired and the request's file name equals the
     * issued one; queries over 4096 characters never match.
     */
    private Ticket find(URI uri) { String query = uri.getRawQuery(); if (query == null || query.length() > 4096) return null; for (String part : query.split("&")) if (part.startsWith("vtb=")) { Ticket ticket = tickets.get(part.substring(4)); if (ticket != null && ticket.expires > System.nanoTime() && ticket.path.equals(fileName(uri))) return ticket; } return null; }
    private static String fileName(URI uri) {
        String path = uri.getPath(); if (path == null || path.isEmpty()) path = uri.getRawPath(); if (path == null) return "";
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.indexOf('%') < 0) return name;
        // Plus signs are pre-escaped so URLDecoder keeps them literal: a+b%20c.zip becomes a+b
        // c.zip. A malformed escape returns the name undecoded.
        try { return URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8); } catch (IllegalArgumentException ignored) { return name; }
    }
    public synchronized void clear() { tickets.clear(); }
}
