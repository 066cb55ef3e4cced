package com.syrodex.newton;

import static org.junit.Assert.*;

import com.syrodex.ui.Charter;
import com.syrodex.ui.IDrawable;
import com.syrodex.ui.IGraphContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The chat's jobs, asked through MainActivity as a person asks them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	ChatDriver driver;

	@Before
	public void setUp() {
		// Each test starts a new activity, so no bubble from an earlier test is left.
		driver = new ChatDriver(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	/** The text of the answer to a question. */
	String answer(String question) throws Exception {
		// ask gives the index of the answer bubble.
		return ChatDriver.text(driver.chat.getMessage(driver.ask(question)));
	}

	@Test
	public void numbersAndLinearEquationsAreAnsweredWithSteps() throws Exception {
		// The sum is put over the product 2*3 of the denominators, then shown to six decimals: 5/6
		// = 0.833333.
		assertEquals("Numeric evaluation: 1/2+1/3=3/(2*3)+2/(2*3)=5/6=0.833333", answer("1/2+1/3"));
		assertEquals("Linear equation: [3*x+5=11, 3*x=11-5, 3*x=6, x=6/3=2]", answer("3x+5=11"));
		// each answer is followed by a new empty question
		assertEquals("", driver.chat.getMessage(driver.size() - 1).getText());
	}

	@Test
	public void aCurveIsDrawnWithItsDerivativeIntegralAndRoots() throws Exception {
		int at = driver.ask("y=x^2-3x+2");
		IDrawable graph = driver.chat.getMessage(at);
		String text = ChatDriver.text(graph);
		assertTrue(text, text.startsWith("Explicit curve: [y(x)=x^2-3*x+2, y'(x)=2*x-3, ∫(x^2-3*x+2,x)="));
		assertTrue(text, text.endsWith("=1, x2=(3+√(-3^2-4*2))/2=2]"));
		// the editor's capture is kept in the bubble
		assertNotNull(((IGraphContent) graph).getBitmap());
		// the first graph after the start is built at the editor's width: the root in view is found
		assertArrayEquals(new float[] { 1, 0 }, driver.canvas3.getModels().get(0).getCross(), 1e-4f);
	}

	@Test
	public void aSurfaceGetsItsPartialDerivatives() throws Exception {
		assertEquals("Explicit surface: [z(x,y)=x^2+y^2, ∂z/∂x=2*x, ∂z/∂y=2*y]", answer("z=x^2+y^2"));
	}

	@Test
	public void economicChartsOfCountriesAndGroups() throws Exception {
		IDrawable chart = driver.chat.getMessage(driver.ask("gdp of france and germany"));
		assertEquals("GDP OF FRANCE AND GERMANY", chart.getText());
		// There is one metric per country named.
		assertEquals(2, ((Charter) ReflectionHelpers.getField(chart, "charter")).getMetricCount());
		chart = driver.chat.getMessage(driver.ask("europe gdp"));
		// A group name stands for its members: europe gives eight metrics.
		assertEquals(8, ((Charter) ReflectionHelpers.getField(chart, "charter")).getMetricCount());
	}

	@Test
	public void anInputNoPluginTakesGetsNoBubble() throws Exception {
		int before = driver.size();
		driver.ask("hello");
		// Not even a new empty question is added.
		assertEquals(before, driver.size());
	}
}
