/*
 * Serves the files of the folder named by the first argument on the loopback address, at the port
 * given as the third argument. It issues one ticket for the file named by the second argument and
 * prints the ticket's URL. Each line read from standard input then prints the ticket's diagnostic
 * and limited flag.
 */
import io.github.telnerio.velocitytoolbox.pack.http.DownloadTickets;
import io.github.telnerio.velocitytoolbox.pack.http.PackHttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Path;

public final class ServePack {
    public static void main(String[] args) throws Exception {
        DownloadTickets tickets = new DownloadTickets(); int port = Integer.parseInt(args[2]);
        // Resources close in reverse order, so the ticket is closed before the server stops; the
        // 60_000 is the per-transfer timeout in milliseconds.
        try (PackHttpServer server = new PackHttpServer(tickets, Path.of(args[0]), new InetSocketAddress("127.0.0.1", port), 60_000); DownloadTickets.Ticket ticket = tickets.issue("http://127.0.0.1:" + port + "/" + args[1], 600_000)) {
            System.out.println(ticket.url());
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(line -> System.out.println(ticket.diagnostic() + " limited=" + ticket.limited()));
        }
    }
}
