/*
 * Stand-in for the gateway device's link monitor, the device's program that runs commands for
 * the gateway. It listens on 127.0.0.1:3457, reads the one command line of each connection,
 * prints it, and makes the symbolic link that a line "/bin/ln -s SOURCE TARGET" names. It runs
 * no other command. Start it with: java LinkMonitor.java
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class LinkMonitor {

	public static void main(String[] args) throws IOException {
		try (ServerSocket server = new ServerSocket(3457, 50, InetAddress.getLoopbackAddress())) {
			while (true) {
				try (Socket so = server.accept()) {
					so.setSoTimeout(5000);
					String line = new BufferedReader(new InputStreamReader(so.getInputStream(),
							StandardCharsets.UTF_8)).readLine();
					if (line == null || line.isBlank()) {
						continue;
					}
					System.out.println("link monitor: " + line);
					String[] words = line.trim().split("\\s+");
					if (words.length == 4 && words[0].endsWith("ln") && words[1].equals("-s")) {
						Files.createSymbolicLink(Path.of(words[3]), Path.of(words[2]));
					}
				} catch (IOException e) {
					System.out.println("link monitor: " + e);
				}
			}
		}
	}
}
