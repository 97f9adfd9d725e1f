/*
 * Runs the Cityware scanner end to end. A class-level setup starts BlueCove's in-process emulator
 * server with two emulated devices. Each test then runs Cityware on its own emulator stack against
 * a local HttpServer that records every posted form body in posts. Before each test, standard out
 * and err are redirected into byte buffers, which the assertions poll through await. After each
 * test the latest Cityware thread and server are stopped, so a test that starts Cityware twice
 * must call stop in between. The last test launches separate JVMs instead, to check exit codes and
 * prompts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.bluetooth.LocalDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;
import com.sun.net.httpserver.HttpServer;

public class CitywareTest {

	/**
	 * The server's handler threads add to this list while the test thread reads it, hence a
	 * copy-on-write list.
	 */
	private final List<String> posts = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	private HttpServer server;
	private Thread cityware;

	@BeforeClass
	public static void nearbyDevices() throws Exception {
		System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
		EmulatorTestsHelper.startInProcessServer();
		// Each device gets its own emulator stack thread, and the endless sleep keeps its
		// LocalDevice alive so the scanner can keep finding it.
		for (int i = 0; i < 2; i++) {
			EmulatorTestsHelper.runNewEmulatorStack(() -> {
				try {
					LocalDevice.getLocalDevice();
					Thread.sleep(Long.MAX_VALUE);
				} catch (Exception e) { }
			});
		}
	}

	@Before
	public void capture() throws Exception {
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		// Port 0 lets the system pick a free port, which url() reads back.
		serve(0, "OK");
	}

	/**
	 * Thread.stop is marked for removal, hence the suppression.
	 */
	@SuppressWarnings("removal")
	@After
	public void stop() {
		if (cityware != null) {
			cityware.stop();
		}
		server.stop(0);
	}

	private void serve(int port, String reply) throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/DBAdmin/Log.php", exchange -> {
			posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The length is the char count, which equals the byte count only because every reply
			// used here is ASCII.
			exchange.sendResponseHeaders(200, reply.length());
			exchange.getResponseBody().write(reply.getBytes());
			exchange.close();
		});
		server.start();
	}

	private String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/DBAdmin/Log.php";
	}

	private void start(String... args) throws Exception {
		cityware = EmulatorTestsHelper.runNewEmulatorStack(() -> new Cityware(args));
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 300 times, 100 ms apart, about 30 seconds, then checks once more so a
		// timeout fails the test.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void scansNamesAndUploadsVerbose() throws Exception {
		start("-v", "-s", url(), "-p", "secret");
		await(() -> out.toString().contains("Response - OK"));
		String body = posts.get(0);
		// The backreference requires Data1 to equal the Source value.
		assertTrue(body, body.matches("Source=(\\w+)&p=secret&Date_now=[-\\d]+&Time_now=[:\\d]+&Data1=\\1&.*"));
		assertTrue(body.contains("=0B1000000000&Name") && body.contains("=0B1000000001&Name"));
		// Device names arrive form-encoded: a space becomes +, & becomes %26 and an apostrophe
		// becomes %27.
		assertTrue(body.contains("=Bob+%26+Co+laptop&") && body.contains("=Alice%27s+phone&"));
		assertTrue(body.contains("&Context_type2=101"));
		// The printed request masks the password while the real post carries it.
		assertTrue(out.toString().contains("&p=****&"));
		assertTrue(out.toString().matches("(?s).*\\d{4}-\\d\\d-\\d\\d,\\d\\d:\\d\\d:\\d\\d,0B1000000001,\n.*,0B1000000001,Bob & Co laptop\n.*"));
	}

	@Test
	public void noNames() throws Exception {
		start("-n", "-s", url(), "-p", "secret");
		await(() -> !posts.isEmpty());
		assertTrue(posts.get(0).contains("=0B1000000000&Name"));
		// Only Name2 and higher are checked to be empty, because the pattern's digits exclude 1.
		assertFalse(posts.get(0).matches(".*&Name([2-9]|\\d\\d+)=[^&].*"));
	}

	@Test
	public void offlineSendsNothingAndAsksNoPassword() throws Exception {
		// With empty input, any password prompt would meet end of input at once.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		start("-f", "-v", "-s", url());
		await(() -> out.toString().contains("In offline mode, not uploading"));
		assertTrue(posts.isEmpty());
		assertFalse(out.toString().contains("Please enter your password"));
	}

	@Test
	public void asksForPassword() throws Exception {
		System.setIn(new ByteArrayInputStream("typed\n".getBytes()));
		start("-s", url());
		await(() -> !posts.isEmpty());
		assertTrue(out.toString().startsWith("Please enter your password: "));
		assertTrue(posts.get(0).contains("&p=typed&"));
	}

	@Test
	public void serverTrouble() throws Exception {
		server.stop(0);
		serve(0, "Error: wrong password");
		start("-s", url(), "-p", "secret");
		await(() -> err.toString().contains("The server reported an error - Error: wrong password"));
		stop();

		// The port is kept so that a later server can bind to the same URL; until then Cityware
		// finds nothing listening and buffers.
		int port = server.getAddress().getPort();
		start("-s", url(), "-p", "secret");
		await(() -> err.toString().contains("Buffering ("));
		posts.clear();
		serve(port, "OK");
		await(() -> !posts.isEmpty());
		assertTrue(posts.get(0).matches("Source=(\\w+)&.*&Data1=\\1&.*"));
		stop();

		// A bare word is not a usable URL, which triggers the URL hint.
		start("-s", "nowhere", "-p", "secret");
		await(() -> err.toString().contains("Check that the server URL is valid"));
	}

	private static Process child(String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child runs Cityware's main in a new JVM on the same class path, without this JVM's
		// emulator property.
		List<String> command = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"), "Cityware"));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	@Test
	public void helpArgumentsAndNoBluetooth() throws Exception {
		Process help = child("-h");
		assertEquals(0, help.waitFor());
		assertTrue(new String(help.getInputStream().readAllBytes()).contains("Usage:"));
		assertEquals(1, child("-p").waitFor());
		Process noPassword = child();
		// Closing stdin makes the password prompt read end of input, so the child exits with 1.
		noPassword.getOutputStream().close();
		assertEquals(1, noPassword.waitFor());
		assertEquals("Please enter your password: ", new String(noPassword.getInputStream().readAllBytes()));
		Process noStack = child("-f");
		// This reads at most 200 bytes and then destroys the child.
		assertTrue(new String(noStack.getInputStream().readNBytes(200)).contains("An initialisation error has occured.  Is your Bluetooth enabled?"));
		noStack.destroy();
	}
}
