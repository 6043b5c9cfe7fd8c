/*
 * Unit tests of DownloadTickets with no server: URL shape, how many GET requests are trusted,
 * which URLs match no live ticket, and the cap on live tickets.
 */
package io.github.telnerio.velocitytoolbox.pack.http;

import static org.junit.jupiter.api.Assertions.*;

import io.github.telnerio.velocitytoolbox.pack.http.DownloadTickets.*;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

final class DownloadTicketsTest {
    private static final String URL = "http://127.0.0.1:8080/packs/pack.zip";
    private final DownloadTickets tickets = new DownloadTickets();

    @Test void issuedUrlCarriesTheTicket() {
        // The ticket parameter follows "?" on a bare URL and "&" when a query is already present.
        assertTrue(tickets.issue(URL, 60_000).url().startsWith(URL + "?vtb="));
        assertTrue(tickets.issue(URL + "?v=2", 60_000).url().startsWith(URL + "?v=2&vtb="));
    }

    @Test void onlyTheFirstFourDownloadsAreTrusted() {
        Ticket ticket = tickets.issue(URL, 60_000); URI uri = URI.create(ticket.url());
        // A non-GET request is untrusted and does not use up any of the TRUSTED_USES.
        assertFalse(tickets.begin(uri, false).trusted);
        for (int i = 0; i < DownloadTickets.TRUSTED_USES; i++) assertTrue(tickets.begin(uri, true).trusted);
        assertFalse(tickets.begin(uri, true).trusted);
        // begin alone only moves the ticket to REQUESTED.
        assertEquals(Stage.REQUESTED, ticket.diagnostic().stage());
    }

    @Test void requestsThatMatchNoLiveTicketAreUntrusted() {
        Ticket ticket = tickets.issue(URL, 60_000), closed = tickets.issue(URL, 60_000), expired = tickets.issue(URL, 0); closed.close();
        // These cases are a wrong file name, an unknown id, an overlong URL, a closed ticket and a
        // zero-lifetime ticket.
        for (String url : List.of(ticket.url().replace("pack.zip", "other.zip"), URL + "?vtb=" + UUID.randomUUID(), ticket.url() + "&x=" + "a".repeat(4096), closed.url(), expired.url()))
            assertFalse(tickets.begin(URI.create(url), true).trusted, url);
        tickets.clear();
        assertFalse(tickets.begin(URI.create(ticket.url()), true).trusted);
        // Requests that match no live ticket leave the ticket's stage untouched.
        for (Ticket unused : List.of(ticket, closed, expired)) assertEquals(Stage.NOT_REQUESTED, unused.diagnostic().stage());
    }

    @Test void atMost4096LiveTicketsAndExpiredOnesArePurged() {
        // 4095 live tickets plus one expired one fill the 4096 slots; the next issue succeeds
        // because the expired ticket is purged, and the one after is refused with null.
        for (int i = 0; i < 4095; i++) assertNotNull(tickets.issue(URL, 60_000));
        assertNotNull(tickets.issue(URL, 0));
        assertNotNull(tickets.issue(URL, 60_000));
        assertNull(tickets.issue(URL, 60_000));
    }
}
