/*
 * Builds a Canvas3D joined to a Canvas2D, a ToolBar and one shared math Parser, the way the
 * editors join them, and lays both views out at 640 by 400. A GL10 proxy lets the GL callbacks run
 * without a real context. render creates models from an input, runs one create, resize and draw
 * pass, then idles the main looper so that work posted from the frame, such as labels and the
 * capture, runs. Tests then read the models, camera, labels and matrices. A Canvas2D subclass
 * records each tracked point, and the value listener keeps the last bitmap sent.
 */
package com.syrodex.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.math.Evaluator;
import com.syrodex.math.Label;
import com.syrodex.math.Parser;
import com.syrodex.view.ToolBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.time.Duration;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/** The graph jobs through Canvas3D as the editors join it, with GL drawing nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Canvas3DTest {
	/**
	 * used both for layout and as the surface size given to onSurfaceChanged, so view and device
	 * coordinates agree.
	 */
	static final int W = 640, H = 400;
	Context context = RuntimeEnvironment.getApplication();
	Canvas3D canvas3;
	ToolBar toolBar;
	/**
	 * the last array passed to Canvas2D.track; the tests read 6 and 7 as the point and 0 to 3 as
	 * the ends of the vertical guide.
	 */
	float[] tracked;
	Canvas2D canvas2;
	Bitmap sent;

	/** Reading pixels gives the white that the renderer clears to. */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> {
		// only glReadPixels does anything: it fills the caller's IntBuffer, argument 6, to the end
		// with white; every other call returns null.
		if (m.getName().equals("glReadPixels"))
			while (((IntBuffer) a[6]).hasRemaining())
				((IntBuffer) a[6]).put(0xffffffff);
		return null;
	});

	@Before
	public void setUp() {
		Setting.init(context);
		canvas3 = new Canvas3D(context);
		Parser parser = new Parser(new Evaluator());
		canvas3.setParser(parser);
		toolBar = new ToolBar(context);
		canvas3.setToolBar(toolBar);
		canvas2 = new Canvas2D(context) {
			@Override
			public void track(float[] t, boolean wantPi) {
				tracked = t;
				super.track(t, wantPi);
			}
		};
		canvas2.setToolBar(toolBar);
		canvas2.setParser(parser);
		canvas3.setCanvas2D(canvas2);
		// keeps the last value sent to the listener, which is the capture bitmap.
		canvas3.setOnValueListener(v -> sent = (Bitmap) v);
		for (View v : new View[] { canvas3, canvas2 }) {
			// exact measure specs and a layout at 640 by 400 give both views their size without a
			// window.
			v.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, W, H);
		}
	}

	/** Builds the models and draws one frame as the GL host would. */
	void render(String input) {
		canvas3.createModel(input, true);
		canvas3.onSurfaceCreated(GL, null);
		canvas3.onSurfaceChanged(GL, W, H);
		canvas3.onDrawFrame(GL);
		// 100 ms of looper time lets the work posted during the frame run before the asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	ArrayList<String> texts(ArrayList<Label> labels) {
		ArrayList<String> texts = new ArrayList<>();
		// labels with null text are skipped, so only tick texts are compared.
		for (Label l : labels)
			if (l.text != null)
				texts.add(l.text);
		return texts;
	}

	@Test
	public void explicitCurvesGetPiTicksCrossingsAndACapture() {
		render("f(x)=sin(x) g(x)=cos(x)");
		assertEquals(2, canvas3.getModels().size());
		assertTrue(canvas3.getCamera().is2D());
		assertEquals("[-π, -π/2, 0, π/2, π]", texts(canvas2.getLabelX()).toString());
		assertEquals("x", canvas2.getLabelTexts()[0]);
		// the curves cross where sin x = cos x
		float[] cross = canvas3.getModels().get(0).getCross();
		boolean found = false;
		// cross holds x,y pairs, so the even indexes are crossing x values; sin x = cos x at π/4,
		// about 0.7854.
		for (int i = 0; i < cross.length; i += 2)
			found |= Math.abs(cross[i] - Math.PI / 4) < 1e-3;
		assertTrue(found);
		// the capture with its axes reaches the listener, and the axes are drawn on it
		assertSame(canvas3.getCapture(), sent);
		int dark = 0;
		// every second pixel in each direction is sampled, 320 by 200 points; since the GL read
		// gives white, dark pixels in the low byte, the blue channel, can only come from the axes
		// drawn onto the capture.
		for (int x = 0; x < W; x += 2)
			for (int y = 0; y < H; y += 2)
				if ((sent.getPixel(x, y) & 0xff) < 128)
					dark++;
		assertTrue(dark > 100);
	}

	@Test
	public void eachKindOfCurveAndSurfaceGetsItsModel() {
		// each case gives the input, the expected model class's simple name and whether the camera
		// is 2D.
		String[][] cases = {
			{ "x^2+y^2=1", "Graph", "true" }, { "x=cos(3t) y=sin(2t)", "Graph", "true" },
			{ "r=1+cos(θ)", "Graph", "true" }, { "x=cos(t) y=sin(t) z=t", "Graph3D", "false" },
			{ "z=sin(x) cos(y)", "Mesh", "false" }, { "x^2+y^2+z^2=1", "Mesh", "false" },
			{ "x=cos(u) y=sin(u) z=v", "Mesh", "false" },
		};
		for (String[] c : cases) {
			render(c[0]);
			assertEquals(c[0], 1, canvas3.getModels().size());
			assertEquals(c[0], c[1], canvas3.getModels().get(0).getClass().getSimpleName());
			assertEquals(c[0], Boolean.parseBoolean(c[2]), canvas3.getCamera().is2D());
			assertNotNull(c[0], canvas2.getLabelX());
		}
		// a polar graph is laid out with an r axis, which the grid tool draws as rings
		render("r=1+cos(θ)");
		assertEquals("r", canvas2.getLabelTexts()[2]);
	}

	@Test
	public void surfaceLabelsItsThreeAxes() {
		render("z=x^2+y^2");
		ArrayList<Label> x = new ArrayList<>(), y = new ArrayList<>(), z = new ArrayList<>();
		// layoutLabel fills the three lists passed in rather than returning them.
		canvas3.layoutLabel(x, y, z);
		assertEquals("[-1, -0.5, 0, 0.5, 1]", texts(x).toString());
		assertEquals("[-1, -0.5, 0, 0.5, 1]", texts(y).toString());
		// x^2+y^2 over the unit square's corners reaches 1+1 = 2, so the z ticks run from 0 to 2.
		assertEquals("0", texts(z).get(0));
		assertEquals("2", texts(z).get(texts(z).size() - 1));
	}

	@Test
	public void yTicksOfA3DBoxFollowTheYRange() {
		// the ranges are π and 3π written as decimals, and the ticks still come out as multiples
		// of π, e.g. y from 0 to 9.424778 gives 0, π, 2π, 3π.
		render("z=x y x=-3.1415927..3.1415927 y=0..9.424778");
		ArrayList<Label> x = new ArrayList<>(), y = new ArrayList<>(), z = new ArrayList<>();
		canvas3.layoutLabel(x, y, z);
		assertEquals("[-π, -π/2, 0, π/2, π]", texts(x).toString());
		assertEquals("[0, π, 2π, 3π]", texts(y).toString());
	}

	@Test
	public void aScaledModelAfterAnUnscaledOneGetsItsOwnModelView() {
		// an unscaled model is rendered before a scaled one, and the second render must rebuild
		// modelView from the current view and model.
		render("y=x^2");
		render("y=10x^2");
		assertNotEquals(1, canvas3.getModels().get(0).getScale(), 1e-3);
		float[] expected = new float[16];
		// multiplyMM puts view times model into expected.
		android.opengl.Matrix.multiplyMM(expected, 0, canvas3.view, 0, canvas3.model, 0);
		assertArrayEquals(expected, canvas3.modelView, 1e-5f);
	}

	MotionEvent touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, x, y, 0);
	}

	@Test
	public void cameraTurnsByDragAndRestoresItsParams() {
		render("z=x^2+y^2");
		Camera camera = canvas3.getCamera();
		float[] before = camera.getParams();
		// a drag of 100 by 50 px turns the camera.
		canvas3.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		canvas3.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 150));
		// the labels are cleared while the finger moves
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(canvas2.getLabelX());
		canvas3.onTouchEvent(touch(MotionEvent.ACTION_UP, 200, 150));
		float[] after = camera.getParams();
		// a delta of 1 means both of the first two params must change by more than 1.
		assertNotEquals(before[0], after[0], 1);
		assertNotEquals(before[1], after[1], 1);
		// a matrix built after setting before then after must match the one from after alone, so
		// setParams leaves nothing from the earlier params.
		float[] view = new float[16], restored = new float[16];
		camera.applyViewMatrix(view);
		camera.setParams(before);
		camera.setParams(after);
		camera.applyViewMatrix(restored);
		assertArrayEquals(view, restored, 1e-6f);
		// looking up from below the surface flips the labels' side
		camera.setParams(new float[] { 0, -30, 1, 0, 0, 0 });
		assertTrue(camera.isViewingFromBottom());
	}

	@Test
	public void newColourAndAlphaRebuildTheModels() {
		render("z=x^2+y^2");
		// colour and alpha set between renders must show on the models the next render builds.
		canvas3.setModelColor(0xff33cc33);
		canvas3.setModelAlpha(0.5f);
		render("z=x^2+y^2");
		assertEquals(0xff33cc33, canvas3.getModels().get(0).getColor());
		assertEquals(0.5f, canvas3.getModels().get(0).getAlpha(), 0);
	}

	@Test
	public void trackerSnapsToPiAndFollowsTheCurve() {
		render("y=sin(x)");
		float[] device = new float[3];
		// x = 1.55 lies near π/2, about 1.5708; a touch there snaps the tracked x to π/2 exactly,
		// and y to sin(π/2) = 1.
		canvas3.worldToDevice(1.55f, 0, 0, device);
		GraphTracker tracker = new GraphTracker(canvas3, canvas2);
		tracker.onTouchEvent(touch(MotionEvent.ACTION_DOWN, device[0], device[1]));
		assertEquals(Math.PI / 2, tracked[6], 1e-6);
		assertEquals(1, tracked[7], 1e-6);
		// the vertical guide ends on the x axis, at the height of y = 0
		float[] axis = new float[3];
		canvas3.worldToDevice((float) (Math.PI / 2), 0, 0, axis);
		// half a pixel of tolerance; the guide runs from the point straight down to the device
		// height of y = 0.
		assertEquals(axis[1], tracked[3], 0.5);
		assertEquals(tracked[0], tracked[2], 0.5);
	}

	@Test
	public void animatorCallsEveryFrameOnceAndEndsAtOne() {
		Animator animator = new Animator();
		ArrayList<Integer> frames = new ArrayList<>();
		// the callback gets each frame number once, 1 to 4, within the second of looper time
		// below.
		animator.startTimer(4, 400, (n, total) -> frames.add(n));
		assertTrue(animator.isAnimating());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("[1, 2, 3, 4]", frames.toString());
		assertFalse(animator.isAnimating());
		// when the run is over, getAlpha(0) is 1.
		assertEquals(1, animator.getAlpha(0), 0);
		// a run that is ended calls nothing more
		animator.startTimer(4, 400, (n, total) -> frames.add(n));
		// end stops the new run before its first frame, so the count stays at 4.
		animator.end();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(4, frames.size());
	}
}
