/*
 * Integration tests run a real server on a free loopback port with a 1000 ms transfer timeout. The
 * served folder holds a 10-byte pack and a 32 MiB file. Each test makes real requests and then
 * checks the status, stage and byte counts recorded on the ticket.
 */
package io.github.telnerio.velocitytoolbox.pack.http;

import static org.junit.jupiter.api.Assertions.*;

import io.github.telnerio.velocitytoolbox.pack.http.DownloadTickets.*;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class PackHttpServerTest {
    private static final byte[] PACK = "pack bytes".getBytes();
    private final DownloadTickets tickets = new DownloadTickets(); private PackHttpServer server; private String base;
    @TempDir Path folder;

    @BeforeEach void start() throws Exception {
        // 1 << 25 is 33,554,432 bytes, far more than socket buffers hold, so a client that never
        // reads stalls the server's write.
        Files.write(folder.resolve("pack.zip"), PACK); Files.write(folder.resolve("big.zip"), new byte[1 << 25]);
        // Port 0 picks a free port, so base is built from the port the server actually bound.
        server = new PackHttpServer(tickets, folder, new InetSocketAddress("127.0.0.1", 0), 1000); base = "http://127.0.0.1:" + server.address().getPort() + "/";
    }
    @AfterEach void stop() { server.close(); }

    private static HttpResponse<byte[]> get(Ticket ticket) throws Exception { return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(ticket.url())).build(), HttpResponse.BodyHandlers.ofByteArray()); }
    private static String await(Ticket ticket, Stage stage) throws InterruptedException {
        // Polls at most 200 × 25 ms = 5 s and then reports whatever state it finds, so a missed
        // stage shows up as a mismatched string instead of a hang.
        for (int i = 0; i < 200 && ticket.diagnostic().stage() != stage; i++) Thread.sleep(25);
        Diagnostic diagnostic = ticket.diagnostic(); return diagnostic.status() + " " + diagnostic.stage() + " " + diagnostic.bytes() + "/" + diagnostic.expectedBytes();
    }

    @Test void downloadThroughTicketIsSent() throws Exception {
        Ticket ticket = tickets.issue(base + "pack.zip", 60_000);
        assertArrayEquals(PACK, get(ticket).body());
        assertEquals("200 SENT 10/10", await(ticket, Stage.SENT));
    }

    @Test void untrustedRequestRightAfterAnotherIsLimited() throws Exception {
        Ticket ticket = tickets.issue(base + "pack.zip", 60_000);
        // That is TRUSTED_USES trusted requests plus one untrusted request that passes because its
        // address has no earlier untrusted time; the request that follows at once is under a
        // second later.
        for (int i = 0; i <= DownloadTickets.TRUSTED_USES; i++) assertEquals(200, get(ticket).statusCode());
        assertEquals(429, get(ticket).statusCode());
        assertTrue(ticket.limited());
        // A 429 has no body, so no bytes are sent and the expected size stays -1.
        assertEquals("429 RESPONDED 0/-1", await(ticket, Stage.RESPONDED));
    }

    @Test void missingFileIsNotFound() throws Exception {
        Ticket ticket = tickets.issue(base + "missing.zip", 60_000);
        assertEquals(404, get(ticket).statusCode());
        assertEquals("404 RESPONDED 0/-1", await(ticket, Stage.RESPONDED));
    }

    @Test void stalledTransferTimesOutOrStopsWithTheServer() throws Exception {
        Ticket ticket = tickets.issue(base + "big.zip", 60_000);
        try (Socket timed = stalled(ticket)) {
            // The client never reads, so the 1000 ms timer fires after the 200 headers were
            // already sent.
            assertTrue(await(ticket, Stage.TIMED_OUT).startsWith("200 TIMED_OUT"));
            // Reading ends after the server closes the exchange, short of the full file; the
            // socket timeout keeps the read from hanging.
            timed.setSoTimeout(5000); assertTrue(timed.getInputStream().readAllBytes().length < 1 << 25);
        }
        // close() marks the transfer STOPPED before returning, so the stage is checked without
        // waiting.
        try (Socket stopped = stalled(ticket)) { await(ticket, Stage.SENDING); server.close(); assertEquals(Stage.STOPPED, ticket.diagnostic().stage()); }
    }
    private Socket stalled(Ticket ticket) throws Exception {
        // A small receive buffer makes the server's writes block sooner.
        Socket socket = new Socket(); socket.setReceiveBufferSize(4096); socket.connect(server.address());
        // A raw HTTP/1.1 request is sent and the body is never read; the path is the ticket URL
        // after base, keeping its leading slash.
        socket.getOutputStream().write(("GET " + ticket.url().substring(base.length() - 1) + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes()); return socket;
    }
}
