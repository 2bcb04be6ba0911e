package com.evlevio.smartgateway.gateway;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts the assembled gateway with its start script, as the README does, and sends framed JSON
 * commands to port 3456. The tests run in order on the one example plug-in "echo".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManagementIT {

	/**
	 * The gateway directory comes from the "gateway" system property; the other paths are resolved
	 * from it.
	 */
	static final Path GATEWAY = Path.of(System.getProperty("gateway"));
	static final Path FELIX = GATEWAY.resolve("felix-framework");
	static final Path ECHO = GATEWAY.resolve("plugin-b/echo");
	static final Path LOG = GATEWAY.resolveSibling("gateway.log");
	static Process gateway;

	@BeforeAll
	static void startGateway() throws Exception {
		// As the later assertions show, state "1" means running, so the gateway should bring echo
		// up to ACTIVE when it starts.
		Files.writeString(ECHO.resolve("state"), "1");
		// Leftover Info.plugin or debuginfo files from an earlier run would forbid stopping or
		// turn on the plug-in log, so they are removed.
		Files.deleteIfExists(ECHO.resolve("Info.plugin"));
		Files.deleteIfExists(FELIX.resolve("debuginfo"));
		// stdin stays open: the shell stops the framework when its input ends
		gateway = new ProcessBuilder("bash", GATEWAY.resolve("start.sh").toString())
				.redirectErrorStream(true).redirectOutput(LOG.toFile()).start();
		// The gateway counts as ready once a show command gets any answer; refused connections
		// count as not ready yet.
		assertTrue(waitFor(() -> {
			try {
				return send("{\"type\":\"show\"}") != null;
			} catch (IOException e) {
				return false;
			}
		}), "the gateway did not answer");
	}

	@AfterAll
	static void stopGateway() throws Exception {
		// Killing bash alone would leave the processes it started running, so its descendants are
		// destroyed first.
		gateway.descendants().forEach(ProcessHandle::destroy);
		gateway.destroy();
		gateway.waitFor();
		Files.deleteIfExists(ECHO.resolve("state"));
	}

	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// 300 checks 100 ms apart give the condition roughly 30 seconds, plus the time each check
		// itself takes.
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	static byte[] frame(String json) {
		byte[] body = json.getBytes(UTF_8);
		// For example, "{}" becomes the six bytes 00 00 00 02 7B 7D, because ByteBuffer writes
		// big-endian by default.
		return ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
	}

	/** Sends one frame and gives the answer's text, or null when the gateway answers nothing. */
	static String send(byte[] frame) throws IOException {
		try (Socket so = new Socket("127.0.0.1", 3456)) {
			so.setSoTimeout(40000);
			so.getOutputStream().write(frame);
			// Half-closing marks the end of the request while still leaving the answer readable.
			so.shutdownOutput();
			DataInputStream in = new DataInputStream(so.getInputStream());
			byte[] answer;
			try {
				// If the stream ends before a 4-byte length arrives, the gateway sent no answer,
				// so null is returned.
				answer = new byte[in.readInt()];
			} catch (EOFException e) {
				return null;
			}
			in.readFully(answer);
			// After one answer the gateway must close the connection, so a further read has to
			// give end of stream.
			assertEquals(-1, in.read(), "the connection stays open");
			return new String(answer, UTF_8);
		}
	}

	static String send(String json) throws IOException {
		return send(frame(json));
	}

	static int result(String type, String plugin) throws IOException {
		return new JSONObject(send(new JSONObject().put("type", type).put("Plugin_Name", plugin).toString()))
				.getInt("Result");
	}

	static String state() throws IOException {
		return Files.readString(ECHO.resolve("state"));
	}

	/**
	 * Runs of spaces are collapsed, so "echo     ACTIVE" becomes "echo ACTIVE"; when echo is
	 * missing, the default collapses to "echo (none)".
	 */
	static String echoInShow() throws IOException {
		return Stream.of(send("{\"type\":\"show\"}").split("\n")).filter(l -> l.startsWith("echo "))
				.findFirst().orElse("echo   (none)").replaceAll(" +", " ");
	}

	@Test
	@Order(1)
	void startRestoresAPluginWhoseStateIsRunning() throws Exception {
		assertEquals("echo ACTIVE", echoInShow());
	}

	@Test
	@Order(2)
	void listPluginGivesEachPluginWithAStateFile() throws Exception {
		assertEquals("{\"Result\":0,\"Plugin\":[{\"Plugin_Name\":\"echo\",\"Run\":1}]}",
				send("{\"type\":\"ListPlugin\"}"));
	}

	@Test
	@Order(3)
	void showListsEveryBundleAndItsState() throws Exception {
		String show = send("{\"type\":\"show\"}");
		assertTrue(show.contains("com.evlevio.smartgateway.deviceservice   ACTIVE\n"), show);
		assertTrue(show.contains("com.evlevio.smartgateway.mangement   ACTIVE\n"), show);
	}

	@Test
	@Order(4)
	void setParameterValuesGivesThePluginsAnswer() throws Exception {
		// Without a parameter object the command answers -1.
		assertEquals(-1, result("SetPlug-inParameterValues", "echo"));
		// The plug-in's own JSON answer comes back as a string nested under the plug-in's name.
		assertEquals("{\"return_Parameter\":{\"echo\":\"{\\\"volume\\\":3}\"}}", send(
				"{\"type\":\"SetPlug-inParameterValues\",\"Plugin_Name\":\"echo\",\"parameter\":{\"volume\":3}}"));
	}

	@Test
	@Order(5)
	void eventReachesOnePluginOrAllRunningOnesWithoutAnswer() throws Exception {
		assertNull(send("{\"type\":\"Event\",\"Plugin_Name\":\"echo\",\"parameter\":\"door open\"}"));
		assertNull(send("{\"type\":\"Event\",\"Plugin_Name\":\"ALL\",\"parameter\":\"lights off\"}"));
		// Events get no answer, so delivery is seen only through the lines that echo prints to the
		// log.
		assertTrue(waitFor(() -> log().contains("echo got door open") && log().contains("echo got lights off")));
	}

	static String log() {
		try {
			return Files.readString(LOG);
		} catch (IOException e) {
			return "";
		}
	}

	@Test
	@Order(6)
	void stopStopsThePluginAndRefusesItParameters() throws Exception {
		assertEquals(0, result("Stop", "echo"));
		assertEquals("2", state());
		assertEquals("echo RESOLVED", echoInShow());
		// A stopped plug-in refuses parameters with -16.
		assertEquals(-16, result("SetPlug-inParameterValues", "echo"));
	}

	@Test
	@Order(7)
	void runStartsThePlugin() throws Exception {
		// This event goes out while echo is stopped; the final assertion checks that it never
		// reached echo.
		send("{\"type\":\"Event\",\"Plugin_Name\":\"ALL\",\"parameter\":\"while stopped\"}");
		assertEquals(0, result("Run", "echo"));
		assertEquals("1", state());
		assertEquals("echo ACTIVE", echoInShow());
		send("{\"type\":\"Event\",\"Plugin_Name\":\"echo\",\"parameter\":\"after run\"}");
		assertTrue(waitFor(() -> log().contains("echo got after run")));
		assertFalse(log().contains("while stopped"), "an event to ALL reached a stopped plug-in");
	}

	@Test
	@Order(8)
	void factoryPluginReinstallsIntoTheRecordedState() throws Exception {
		result("Stop", "echo");
		// The state file is rewritten to "1" after the stop, so the factory reinstall has to
		// follow the file and end ACTIVE.
		Files.writeString(ECHO.resolve("state"), "1");
		assertEquals(0, result("FactoryPlugin", "echo"));
		assertEquals("echo ACTIVE", echoInShow());
	}

	@Test
	@Order(9)
	void infoPluginCanForbidStopAndUninstall() throws Exception {
		// With stop and uninstall forbidden, the answers are -14 and -15; the file is deleted in
		// finally so that test 10 can uninstall.
		Files.writeString(ECHO.resolve("Info.plugin"), "AllowStop no\nAllowUninstall no\n");
		try {
			assertEquals(-14, result("Stop", "echo"));
			assertEquals(-15, result("UnInstall", "echo"));
			assertEquals("echo ACTIVE", echoInShow());
		} finally {
			Files.delete(ECHO.resolve("Info.plugin"));
		}
	}

	@Test
	@Order(10)
	void uninstallRemovesThePlugin() throws Exception {
		assertEquals(0, result("UnInstall", "echo"));
		assertEquals("3", state());
		assertEquals("echo (none)", echoInShow());
		// Once uninstalled, echo is unknown to Run and to parameters alike, and both answer -12.
		assertEquals(-12, result("Run", "echo"));
		assertEquals(-12, result("SetPlug-inParameterValues", "echo"));
	}

	@Test
	@Order(11)
	void installInstallsThePluginAndLinksItsDataFolder() throws Exception {
		// Installing must append one more link request to the log than was counted before.
		int links = links();
		assertEquals(0, result("Install", "echo"));
		assertEquals("0", state());
		assertEquals("echo INSTALLED", echoInShow());
		assertTrue(waitFor(() -> links() > links), "no link asked for");
		result("Run", "echo");
		// Installing again while echo is running keeps state "1" and leaves it ACTIVE.
		assertEquals(0, result("Install", "echo"));
		assertEquals("1", state());
		assertEquals("echo ACTIVE", echoInShow());
	}

	static int links() {
		// The -1 limit keeps trailing empty pieces, so the result is the number of occurrences
		// plus one; one occurrence gives 2.
		return log().split("link monitor: /bin/ln -s /usr/osgi/plugin-b/echo/data  /tmp/felix-cache/bundle", -1).length;
	}

	@Test
	@Order(12)
	void malformedCommandsAnswerMinusOne() throws Exception {
		String minusOne = "{\"Result\":-1}";
		// Two bytes are too few for a length header; spaces are stripped before comparing the
		// answer.
		assertEquals(minusOne, send(new byte[] { 0, 0 }).replace(" ", ""));
		// The header announces 10 body bytes but only 2 follow.
		assertEquals(minusOne, send(ByteBuffer.allocate(6).putInt(10).put((byte) '{').put((byte) '}').array())
				.replace(" ", ""));
		// The next three requests have no type, an unknown type and a plug-in name containing a
		// path, and each must give -1.
		assertEquals(minusOne, send("{\"Plugin_Name\":\"echo\"}"));
		assertEquals(minusOne, send("{\"type\":\"Reboot\",\"Plugin_Name\":\"echo\"}"));
		assertEquals(-1, result("Install", "../echo"));
	}

	@Test
	@Order(13)
	void debuginfoTurnsTheLogOn() throws Exception {
		Path pluginlog = Path.of("/tmp/pluginlog");
		// nanoTime makes the marker unique, so lines left in /tmp/pluginlog from earlier runs
		// cannot match.
		String marker = "{\"type\":\"ListPlugin\",\"marker\":" + System.nanoTime() + "}";
		Files.writeString(FELIX.resolve("debuginfo"), "1");
		try {
			send(marker);
			assertTrue(Files.readString(pluginlog).contains("server rec" + marker));
		} finally {
			Files.writeString(FELIX.resolve("debuginfo"), "0");
		}
		String quiet = marker.replace("marker", "quiet");
		// With debuginfo set to "0", the request must not appear in the log.
		send(quiet);
		assertFalse(Files.readString(pluginlog).contains(quiet));
	}

	@Test
	@Order(14)
	void aClientBeyondTheThreeWorkersIsAnsweredAndClosed() throws Exception {
		// These three idle connections are held open; the fourth client must still get an answer,
		// and send checks that the connection is then closed.
		Socket[] workers = { new Socket("127.0.0.1", 3456), new Socket("127.0.0.1", 3456),
				new Socket("127.0.0.1", 3456) };
		try {
			assertEquals("{\"Result\":-1}", send(new byte[0]));
		} finally {
			for (Socket worker : workers) {
				worker.close();
			}
		}
	}
}
