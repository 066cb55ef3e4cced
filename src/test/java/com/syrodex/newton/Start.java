package com.syrodex.newton;

import android.app.Activity;

import com.syrodex.view.ChatView;
import com.syrodex.view.ResultPanel;

import stub.ChartServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app in Robolectric, its host here (run by ./start, not by the tests): each line of
 * the file named by start.input is asked in the chat (in the calculator with start.calc), or is a touch in window pixels ("tap X Y",
 * "swipe X1 Y1 X2 Y2") or the Back key ("back"); the new bubbles are printed and the window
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
		// The chart loader's base address points at the stub before the activity is built.
		System.setProperty("iex.base", "http://127.0.0.1:" + stub.getAddress().getPort() + "/1.0");
		// Without the start.calc property this is false, and the chat is started.
		boolean calc = Boolean.getBoolean("start.calc");
		Activity activity = calc ? Robolectric.buildActivity(CalcActivity.class).setup().get()
				: Robolectric.buildActivity(MainActivity.class).setup().get();
		ChatDriver driver = calc ? new ChatDriver((CalcActivity) activity) : new ChatDriver((MainActivity) activity);
		int n = 0;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("start.input")))) {
			String[] w = line.trim().split("\\s+");
			// This is taken before the line runs, so the answers printed below are the ones it
			// adds; the calculator does not use it.
			int first = calc ? 0 : driver.size();
			// A blank line prints nothing and uses no screenshot number. A tap or swipe with the
			// wrong word count is asked as text.
			if (line.trim().isEmpty())
				continue;
			else if (w[0].equals("tap") && w.length == 3)
				driver.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
			else if (w[0].equals("swipe") && w.length == 5)
				driver.swipe(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]));
			else if (line.trim().equals("back"))
				activity.onBackPressed();
			else if (calc)
				driver.enter(line);
			else
				driver.ask(line);
			driver.showGraph();
			System.out.println("> " + line);
			if (calc) {
				// the calculator's newest item, at the top of its list
				ResultPanel.Item item = ((ResultPanel) ReflectionHelpers.getField(driver.calc, "resultPanel")).getHotItem();
				// When there is no item yet, an empty line is printed.
				System.out.println(item == null ? "" : "  " + item.input + (item.thumbnail != null ? " (graph)" : ""));
			}
			ChatView chat = driver.chat;
			// the new answers stand between the question and the next empty question
			for (int i = first; !calc && i < driver.size() - 1; i++)
				System.out.println("  " + ChatDriver.text(chat.getMessage(i)));
			// So start-1.png belongs to the first non-blank line.
			driver.screenshot("target/start-" + (++n) + ".png");
		}
	}
}
