/*
 * Installs the built bundle once into an embedded Felix framework and then drives its six device
 * services through the framework's service registry. reference finds a registration by full
 * interface name, call invokes a method on that service by reflection, and json parses the String
 * it returns. All tests share the static framework, context and bundle, so a test that stops the
 * bundle has to start it again before it ends. Several tests depend on state that a service keeps
 * between calls, such as blacklists, bandwidth limits, tunnels, USB locks and handles.
 */
package com.evlevio.smartgateway.deviceservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Starts the built bundle on an embedded Felix framework and calls each device service, looked
 * up by its interface name, as another bundle would. The native library is the stand-in
 * stubs/bundle.c.
 */
class DeviceServiceIT {

	/**
	 * Joined with each SERVICES entry, so "lanservice.CtLanService" becomes the full interface
	 * name that the registry is searched for.
	 */
	static final String PKG = "com.evlevio.smartgateway.deviceservice.";
	static final List<String> SERVICES = List.of("wlanservice.CtWlanService",
			"lanservice.CtLanService", "wanservice.CtWanService", "usbservice.CtUsbService",
			"sysservice.CtSysService", "eventservice.CtEventService");

	/**
	 * These are set once in startFramework and used by every test; the bundle can be stopped and
	 * restarted in between.
	 */
	static Framework framework;
	static BundleContext context;
	static Bundle bundle;

	@BeforeAll
	static void startFramework() throws Exception {
		Map<String, String> config = new HashMap<>();
		// A new temporary storage directory on each run means no bundle cache from an earlier run
		// is reused.
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		// The jar path comes from the "bundle.jar" system property and is turned into a URI string
		// because installBundle takes a location string.
		bundle = context.installBundle(new File(System.getProperty("bundle.jar")).toURI().toString());
		// The bundle must be started here so that its services are registered before any test
		// looks them up.
		bundle.start();
	}

	@AfterAll
	static void stopFramework() throws Exception {
		// stop only begins the shutdown, so waitForStop waits up to 10000 ms for it to finish.
		framework.stop();
		framework.waitForStop(10000);
	}

	/**
	 * The test's class path holds other copies of the service interfaces than the bundle's, so
	 * services are looked up with getAllServiceReferences and called by reflection.
	 */
	static ServiceReference<?> reference(String service) throws Exception {
		// A null filter matches every registration under the name; when nothing is registered the
		// framework returns null, and that null is passed on to the caller, while with several
		// registrations only the first is used.
		ServiceReference<?>[] refs = context.getAllServiceReferences(PKG + service, null);
		return refs == null ? null : refs[0];
	}

	/**
	 * Methods are matched by name only, so the first public method with that name is called and
	 * the arguments must suit its parameters; for example, an int argument is boxed and then
	 * unboxed again by invoke.
	 */
	static Object call(String service, String method, Object... args) throws Exception {
		Object svc = context.getService(reference(service));
		for (Method m : svc.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				return m.invoke(svc, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/**
	 * This assumes the invoked method returns JSON text as a String.
	 */
	static JSONObject json(String service, String method, Object... args) throws Exception {
		return new JSONObject((String) call(service, method, args));
	}

	@Test
	void startRegistersTheSixServicesAndStopRemovesThem() throws Exception {
		for (String s : SERVICES) {
			assertNotNull(reference(s), s);
		}
		// After the bundle stops, its registrations must be gone; the finally block starts it
		// again so that later tests still find every service.
		bundle.stop();
		try {
			for (String s : SERVICES) {
				assertNull(reference(s), s);
			}
		} finally {
			bundle.start();
		}
	}

	@Test
	void wlanSetStateReportsTheSsidAndState() throws Exception {
		// The SSID index 2 and the false flag passed in must come back unchanged in the answer,
		// with Result 0.
		JSONObject r = json("wlanservice.CtWlanService", "wlanSetState", 2, false);
		assertEquals(0, r.getInt("Result"));
		assertEquals(2, r.getInt("SSIDIndex"));
		assertFalse(r.getBoolean("Enable"));
	}

	@Test
	void lanNetInfoAndPortStatusListThisMachinesInterfaces() throws Exception {
		assertTrue(json("lanservice.CtLanService", "lanGetNetInfo").getJSONArray("NetInfo").toString()
				.contains("127.0.0.1"));
		assertTrue(json("lanservice.CtLanService", "lanGetPortStatus").getJSONArray("Ports").toString()
				.contains("\"lo\""));
	}

	@Test
	void refusedAccessPutsTheMacInTheMatchingBlacklist() throws Exception {
		String noNet = "02:00:00:00:00:01", noStorage = "02:00:00:00:00:02";
		// As the assertions below expect, the second argument governs internet access and the
		// third governs storage access, so each MAC ends up in exactly one blacklist.
		assertEquals(0, json("lanservice.CtLanService", "lanSetDevAccessPermission", noNet, false, true)
				.getInt("Result"));
		json("lanservice.CtLanService", "lanSetDevAccessPermission", noStorage, true, false);
		String internet = json("lanservice.CtLanService", "lanGetDevInternetAccessBlacklist").toString();
		String storage = json("lanservice.CtLanService", "lanGetDevStorageAccessBlacklist").toString();
		assertTrue(internet.contains(noNet) && !internet.contains(noStorage), internet);
		assertTrue(storage.contains(noStorage) && !storage.contains(noNet), storage);
	}

	@Test
	void maxBandwidthSetForAMacIsReadBack() throws Exception {
		String mac = "02:00:00:00:00:03";
		// Sets 100 upstream and 200 downstream; the next read for the same MAC must return both
		// values.
		json("lanservice.CtLanService", "lanSetDevMaxBandwidth", mac, 100, 200);
		JSONObject max = json("lanservice.CtLanService", "lanGetDevMaxBandwidth", mac);
		assertEquals(100, max.getInt("UsBandwidth"));
		assertEquals(200, max.getInt("DsBandwidth"));
		assertEquals(mac, json("lanservice.CtLanService", "lanGetDevBandwidth", mac).getString("MAC"));
	}

	@Test
	void statsSwitchReportsTheStateSet() throws Exception {
		assertTrue(json("lanservice.CtLanService", "lanSetDevStatsStatus", true).getBoolean("Enable"));
	}

	@Test
	void wanReportsInterfaceCountersAndThePppoeAccount() throws Exception {
		assertTrue(json("wanservice.CtWanService", "wanGetIfStats").getJSONArray("IfStats").toString()
				.contains("RxBytes"));
		// The account must equal the PPPOE_ACCOUNT environment variable of the test process.
		assertEquals(System.getenv("PPPOE_ACCOUNT"),
				json("wanservice.CtWanService", "wanGetPppoeAccount").getString("Account"));
	}

	@Test
	void l2tpTunnelKeepsItsSubnetsUntilRemoved() throws Exception {
		String alias = json("wanservice.CtWanService", "wanCreateL2tpTunnel", "10.0.0.1", "user", "secret")
				.getString("TunnelAlias");
		json("wanservice.CtWanService", "wanAttachL2tpTunnel", alias,
				new String[] { "192.168.1.0/24", "192.168.2.0/24" });
		json("wanservice.CtWanService", "wanDetachL2tpTunnel", alias, new String[] { "192.168.1.0/24" });
		JSONObject status = json("wanservice.CtWanService", "wanGetL2tpTunnelStatus", alias);
		assertEquals("user", status.getString("Account"));
		assertEquals("[\"192.168.2.0/24\"]", status.getJSONArray("Subnets").toString());
		assertEquals(0, json("wanservice.CtWanService", "wanRemoveL2tpTunnel", alias).getInt("Result"));
		// After removal, the same alias is unknown and its status answers -1.
		assertEquals(-1, json("wanservice.CtWanService", "wanGetL2tpTunnelStatus", alias).getInt("Result"));
	}

	@Test
	void usbRegisterNamesTheCallerBundleAndLocksAreKept() throws Exception {
		// The context passed in belongs to the framework's own bundle, so its symbolic name is
		// expected back as BundleName.
		JSONObject reg = json("usbservice.CtUsbService", "usbRegister", context, 3);
		assertEquals(context.getBundle().getSymbolicName(), reg.getString("BundleName"));
		assertEquals(0, json("usbservice.CtUsbService", "usbUnregister", context).getInt("Result"));
		// A second unregister fails because the first one already removed the registration.
		assertEquals(-1, json("usbservice.CtUsbService", "usbUnregister", context).getInt("Result"));
		assertEquals(0, json("usbservice.CtUsbService", "usbLock", 5).getInt("Result"));
		// Lock 5 is held after the first call, so locking it again fails until usbUnlock releases
		// it.
		assertEquals(-1, json("usbservice.CtUsbService", "usbLock", 5).getInt("Result"));
		assertEquals(0, json("usbservice.CtUsbService", "usbUnlock", 5).getInt("Result"));
	}

	@Test
	void bytesWrittenToAHandleAreReadBack() throws Exception {
		int h = json("usbservice.CtUsbService", "usbOpen", 1).getInt("Handle");
		assertEquals(9600, json("usbservice.CtUsbService", "usbSetSerial", h, 9600, 0, 8, 1, false, false)
				.getInt("BaudRate"));
		// got has 7 bytes and the read starts at offset 2 with length 5, so indexes 2 to 6 receive
		// "hello" while 0 and 1 stay zero.
		byte[] sent = "hello".getBytes(StandardCharsets.US_ASCII), got = new byte[7];
		json("usbservice.CtUsbService", "usbWrite", h, sent, 0, sent.length);
		assertEquals(true, call("usbservice.CtUsbService", "usbDataAvailable", h));
		assertEquals(5, json("usbservice.CtUsbService", "usbRead", h, got, 2, 5, 100).getInt("Length"));
		assertArrayEquals("\0\0hello".getBytes(StandardCharsets.US_ASCII), got);
		// All five written bytes have been consumed, so no data is left.
		assertEquals(false, call("usbservice.CtUsbService", "usbDataAvailable", h));
		assertEquals(0, json("usbservice.CtUsbService", "usbClose", h).getInt("Result"));
		// Once the handle is closed, writing to it gives -1.
		assertEquals(-1, json("usbservice.CtUsbService", "usbWrite", h, sent, 0, 1).getInt("Result"));
	}

	@Test
	void systemReportsCpuMemoryAddressAndLoid() throws Exception {
		int cpu = json("sysservice.CtSysService", "sysGetCpuUsage").getInt("CpuUsage");
		assertTrue(cpu >= 0 && cpu <= 100, "cpu " + cpu);
		// The CPU figure must lie in 0..100 as a percentage, and total memory must be positive.
		assertTrue(json("sysservice.CtSysService", "sysGetMemUsage").getLong("MemTotal") > 0);
		assertTrue(json("sysservice.CtSysService", "sysGetIpAddr").getString("IPAddr")
				.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
		assertEquals(System.getenv("LOID"), json("sysservice.CtSysService", "sysGetLoid").getString("LOID"));
	}

	@Test
	void eventIsTaggedWithTheCallerBundle() throws Exception {
		// The event text is returned unchanged, together with the caller's bundle name.
		JSONObject r = json("eventservice.CtEventService", "eventInform", context, "door open");
		assertEquals(context.getBundle().getSymbolicName(), r.getString("BundleName"));
		assertEquals("door open", r.getString("Event"));
	}
}
