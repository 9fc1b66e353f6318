package com.welrevia.sslvpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Test helpers: start Main, add a profile as the naming dialog does, and wait on the UI thread. */
class Flow {
	static final String OVPN = "client\ndev tun\nproto tcp\nremote 127.0.0.1 4443\nverb 3\n"
			+ "<ca>\nCA-DATA\n</ca>\n<cert>\nCERT-DATA\n</cert>\n<key>\nKEY-DATA\n</key>\n";

	static ActivityController<Main> start() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work that other threads post. */
	static void idleUntil(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out waiting for " + what);
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
		return file;
	}

	/** A profile read from an .ovpn file, with an ID, as Main.allocateID hands it to naming. */
	private static VpnConfig imported(File dir, String alias, String ovpn) throws IOException {
		File file = write(new File(dir, alias.toLowerCase() + ".ovpn"), ovpn);
		VpnConfig config = new VpnConfig(file.getPath(), true);
		config.mID = String.valueOf(Math.abs(alias.hashCode()));
		return config;
	}

	/** A profile file as cbAddNewConfig writes it, named after its alias. */
	static VpnConfig saveProfile(File dir, String alias) throws IOException {
		VpnConfig config = imported(dir, alias, OVPN);
		config.mPath = new File(dir, config.mID).getPath();
		config.WriteToFile();
		return config;
	}

	/** A profile added as FragConfigNaming's OK adds it. */
	static VpnConfig addProfile(Main main, String alias, String ovpn) throws IOException {
		VpnConfig config = imported(main.getCacheDir(), alias, ovpn);
		main.cbAddNewConfig(config);
		idle();
		return config;
	}
}
