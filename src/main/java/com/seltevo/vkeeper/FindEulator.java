/*
 * Runs separate yes/no emulator checks over one Context. Each public method tests one kind of
 * source (Build fields, telephony ids, device files, /proc/tty/drivers, system properties or the
 * operator name) and returns true on its first match. None of them combines the others, so the
 * caller picks which checks to run and how to weigh them. Unreadable sources count as no match,
 * and so does a SecurityException in the four id checks.
 */
package com.seltevo.vkeeper;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Emulator checks: build fields, the ids an emulator's telephony reports, qemu pipes, drivers
 * and properties, Genymotion files and the operator name.
 */
public class FindEulator {

	/**
	 * These ids are compared by exact, case-sensitive equality through in(); a null id never
	 * matches.
	 */
	private static final String[] KNOWN_DEVICE_IDS = {"000000000000000", "e21833235b6eef10", "012345678912345"};
	private static final String[] KNOWN_IMSI_IDS = {"310260000000000"};
	/**
	 * Used only as a prefix of the line-1 number, not as a whole value.
	 */
	private static final String KNOWN_NUMBER_PREFIX = "155552155";
	private static final String[] KNOWN_SERIALS = {"89014103211118510720"};
	private static final String[] KNOWN_PIPES = {"/dev/socket/qemud", "/dev/qemu_pipe"};
	private static final String[] KNOWN_GENY_FILES = {"/dev/socket/genyd", "/dev/socket/baseband_genyd"};
	/**
	 * Each row is a property key and a substring its value must contain, so the test is contains,
	 * not equals. Two rows share ro.hardware, so either of their values matches.
	 */
	private static final String[][] KNOWN_PROPS = {{"ro.kernel.qemu", "1"}, {"ro.hardware", "goldfish"},
			{"ro.hardware", "ranchu"}, {"ro.product.device", "generic"}, {"ro.product.model", "sdk"}};

	private final Context context;

	public FindEulator(Context context) {
		this.context = context;
	}

	public boolean hasEmulatorBuild() {
		// has() lower-cases the field before matching, while the startsWith tests use the raw
		// field and so are case-sensitive. The brand test needs both BRAND and DEVICE to start
		// with "generic".
		return Build.FINGERPRINT.startsWith("generic") || has(Build.FINGERPRINT, "emulator", "vbox")
				|| has(Build.MODEL, "google_sdk", "emulator", "android sdk built for") || Build.MODEL.startsWith("sdk")
				|| has(Build.MANUFACTURER, "genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
				|| has(Build.PRODUCT, "sdk", "emulator", "vbox") || has(Build.HARDWARE, "goldfish", "ranchu", "vbox");
	}

	public boolean hasKnownDeviceId() {
		try {
			// Reading telephony ids may throw SecurityException without the phone permission; that
			// case returns false, the same as a null id.
			return in(telephony().getDeviceId(), KNOWN_DEVICE_IDS);
		} catch (SecurityException e) {
			return false;
		}
	}

	public boolean hasKnownImsi() {
		try {
			return in(telephony().getSubscriberId(), KNOWN_IMSI_IDS);
		} catch (SecurityException e) {
			return false;
		}
	}

	public boolean hasKnownPhoneNumber() {
		try {
			String number = telephony().getLine1Number();
			return number != null && number.startsWith(KNOWN_NUMBER_PREFIX);
		} catch (SecurityException e) {
			return false;
		}
	}

	public boolean hasKnownSerialNumber() {
		try {
			return in(telephony().getSimSerialNumber(), KNOWN_SERIALS);
		} catch (SecurityException e) {
			return false;
		}
	}

	public boolean hasPipes() {
		return anyExists(KNOWN_PIPES);
	}

	public boolean hasGenyFiles() {
		return anyExists(KNOWN_GENY_FILES);
	}

	public boolean hasQEmuDrivers() {
		File drivers = new File("/proc/tty/drivers");
		if (!drivers.canRead()) {
			return false;
		}
		// The whole file is gathered before the search, so a "goldfish" that spans two 4096-byte
		// reads is still found.
		try (InputStream in = new FileInputStream(drivers)) {
			byte[] buf = new byte[4096];
			StringBuilder sb = new StringBuilder();
			int n;
			while ((n = in.read(buf)) > 0) {
				sb.append(new String(buf, 0, n, "UTF-8"));
			}
			return sb.indexOf("goldfish") >= 0;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean hasQEmuProps() {
		for (String[] prop : KNOWN_PROPS) {
			// getProp yields null when the property can't be read, and that row is then skipped.
			String value = getProp(prop[0]);
			if (value != null && value.contains(prop[1])) {
				return true;
			}
		}
		return false;
	}

	public boolean isOperatorNameAndroid() {
		String name = telephony().getNetworkOperatorName();
		return name != null && name.equalsIgnoreCase("android");
	}

	private TelephonyManager telephony() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static String getProp(String key) {
		try {
			// SystemProperties is looked up by reflection on every call. Any failure, such as a
			// missing class or method or a failed invoke, yields null.
			Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
			return (String) get.invoke(null, key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Words are matched against the lower-cased field, so callers must pass them in lower case.
	 */
	private static boolean has(String field, String... words) {
		if (field == null) {
			return false;
		}
		String lower = field.toLowerCase();
		for (String word : words) {
			if (lower.contains(word)) {
				return true;
			}
		}
		return false;
	}

	private static boolean in(String value, String[] known) {
		if (value == null) {
			return false;
		}
		for (String k : known) {
			if (k.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only existence is tested; nothing is opened or read.
	 */
	private static boolean anyExists(String[] paths) {
		for (String path : paths) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

}
