package com.elrorel.weidian;

import com.elrorel.weidian.util.Util;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.PayGateway;
import standin.StoreServer;

/**
 * The app's start on this machine, where Robolectric is the Android host: it starts the stand-in
 * store server on localhost (port: -Dweidian.port, default 8090; -Dserver=off leaves it out) and
 * the payment gateway's (-Dweidian.payPort, default 8091),
 * points the app at it as btn_ip1 does, launches the app and plays the lines of the script named
 * by -Dscript as a user's input. Run by start.sh; Surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		int port = Integer.getInteger("weidian.port", 8090);
		if (!"off".equals(System.getProperty("server"))) new StoreServer().start(port);
		// the payment gateway's stand-in, which HttpProxy is pointed at
		int payPort = Integer.getInteger("weidian.payPort", 8091);
		new PayGateway().start(payPort);
		System.setProperty("weidian.pay.gateway", "http://localhost:" + payPort);
		Util.PROJECTPATHINSIDE = "localhost:" + port + "/app";
		Util.PROJECTPATH = Util.PROJECTPATHINSIDE;
		Device device = new Device();
		String script = System.getProperty("script", "");
		List<String> lines = script.equals("") ? new ArrayList<String>() : Files.readAllLines(Paths.get(script));
		if (lines.isEmpty()) lines.add("screen");
		for (String line : lines) {
			if (line.trim().equals("") || line.trim().startsWith("#")) continue;
			System.out.println("> " + line);
			try {
				device.play(line);
			} catch (Exception e) {
				System.out.println("! " + e);
			}
		}
	}
}
