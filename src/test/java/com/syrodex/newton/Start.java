package com.syrodex.newton;

import com.syrodex.view.ChatView;

import stub.ChartServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app in Robolectric, its host here (run by ./start, not by the tests): each line of
 * the file named by start.input is asked in the chat; the new bubbles are printed and the window
 * is saved as target/start-N.png. The stock chart's stand-in server of stubs/ runs meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// the stock chart's server stands in stubs/
		HttpServer stub = ChartServer.start(0);
		System.setProperty("iex.base", "http://127.0.0.1:" + stub.getAddress().getPort() + "/1.0");
		ChatDriver driver = new ChatDriver(Robolectric.buildActivity(MainActivity.class).setup().get());
		int n = 0;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("start.input")))) {
			if (line.trim().isEmpty())
				continue;
			int first = driver.ask(line);
			System.out.println("> " + line);
			ChatView chat = driver.chat;
			// the new answers stand between the question and the next empty question
			for (int i = first; i < driver.size() - 1; i++)
				System.out.println("  " + ChatDriver.text(chat.getMessage(i)));
			driver.screenshot("target/start-" + (++n) + ".png");
		}
	}
}
