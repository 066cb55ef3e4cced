package com.syrodex.math;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;

/** The math jobs through Parser, Classifier, Evaluator, Curve and Surface, as MathPlugin and Canvas3D use them. */
public class MathEngineTest {
	Evaluator evaluator = new Evaluator();
	Parser parser = new Parser(evaluator);
	Classifier classifier = new Classifier(parser);

	ArrayList<Node> parse(String input) throws Exception {
		evaluator.beginDocument();
		return parser.parse(input);
	}

	/** The steps and, when it differs, the decimal value, as the numeric answer shows them. */
	String numeric(String input) throws Exception {
		assertTrue(input, classifier.isNumericEval(input));
		Node steps = evaluator.evals(parse(input).get(0));
		// Cloned because approximate changes its node in place, and the copy is compared with the
		// exact last step.
		Node number = steps.last().clone();
		evaluator.approximate(number);
		// " ~ decimal" is added only when it differs, so 10^20 shows none.
		return steps + (number.equals(steps.last()) ? "" : " ~ " + number);
	}

	String solve(String input) throws Exception {
		// isLinearEquation fills v with the three nodes that solve takes.
		Node[] v = new Node[3];
		evaluator.beginDocument();
		assertTrue(input, classifier.isLinearEquation(input, v));
		return evaluator.solve(v[0], v[1], v[2]).toString();
	}

	@Test
	public void numericEvaluationWithStepsAndDecimal() throws Exception {
		assertEquals("1/2+1/3=3/(2*3)+2/(2*3)=5/6 ~ 0.833333", numeric("1/2+1/3"));
		assertEquals("sin(π/6)=1/2 ~ 0.5", numeric("sin(π/6)"));
		assertEquals("10^20=100000000000000000000", numeric("10^20"));
		// a whole input in brackets is its value, not a placeholder
		assertEquals("1+2=3", numeric("(1+2)"));
		assertTrue(numeric("cbrt(-8)").endsWith("=-2"));
		// a root raised past its index keeps a whole outside factor
		assertTrue(numeric("(sqrt(2))^5").endsWith("=4*√2 ~ 5.656854"));
		assertTrue(numeric("(cbrt(2))^4").endsWith("=2*cbrt2 ~ 2.519842"));
	}

	@Test
	public void simplifyingKeepsEveryFactor() throws Exception {
		assertEquals("-i", evaluator.evals(parse("i^(-1)").get(0)).last().toString());
		// the leading digit of a round factor stays in the log
		assertEquals("log(3*x*y)+2", evaluator.evals(parse("log(300 x y)").get(0)).last().toString());
		assertEquals("2*x*y", evaluator.evals(parse("x y+x y").get(0)).last().toString());
		assertEquals("2*x^y^2", evaluator.evals(parse("x^y*2*x^y").get(0)).last().toString());
		assertEquals("-3*π", Node.newMul(new Node("π"), new Node(-3)).toString());
		assertEquals("x^(2*y)", Node.newPow(parse("x^y").get(0), 2).toString());
	}

	@Test
	public void inputWithSpacesSignedExponentsAndGroups() throws Exception {
		assertEquals("[x(t)=cost, y(t)=sint]", parse("x = cos(t) y = sin(t)").toString());
		assertEquals("[x/2]", parse("x / 2").toString());
		assertEquals("[x^-2]", parse("x^-2").toString());
		assertEquals("[x^y^2]", parse("(x^y)^2").toString());
		assertEquals("[(x+1)!]", parse("fac(x+1)").toString());
	}

	@Test
	public void complexNumbers() throws Exception {
		assertTrue(numeric("(1+2i)(3-i)").endsWith("=5+5*i"));
	}

	@Test
	public void linearEquationsExpandBrackets() throws Exception {
		assertEquals("[3*x+5=11, 3*x=11-5, 3*x=6, x=6/3=2]", solve("3x+5=11"));
		assertEquals("[2*(x+1)=6, 2*x+2=6, 2*x=6-2, 2*x=4, x=4/2=2]", solve("2(x+1)=6"));
		assertTrue(solve("3x+2=2(x+1)").endsWith("x=0]"));
	}

	@Test
	public void derivativeIntegralAndRootsOfACurve() throws Exception {
		String input = "f(x)=x^2-3x+2";
		ArrayList<Node> fxs = parse(input);
		// a left side that names its argument defines the function
		assertEquals("[f(x)=x^2-3*x+2]", fxs.toString());
		assertTrue(classifier.isExplicitCurve(fxs));
		Node x = fxs.get(0).first().second();
		Node fx = fxs.get(0).second();
		assertEquals("2*x-3", evaluator.evals(evaluator.deriv(fx, x)).last().toString());
		assertEquals("x^3/3", evaluator.evals(evaluator.integral(parse("y=x^2").get(0).second(), x)).last().toString());
		double[] coeff = new double[3];
		assertTrue(classifier.isQuadraticEquation(input, coeff));
		assertArrayEquals(new double[] { 1, -3, 2 }, coeff, 0);
		assertFalse(classifier.isQuadraticEquation("f(x)=x^2+x+1+x^3", coeff));
		// the definite integral's samples of x are not kept as a value of x
		Node square = parse("y=x^2").get(0).second(), twice = parser.parse("x+x").get(0);
		// The integral is numeric, hence the loose tolerance around 1/3.
		assertEquals(1.0 / 3, evaluator.integralf(square, x, 0, 1), 1e-2);
		assertEquals("2*x", evaluator.evals(twice).last().toString());
		// arguments are read with spaces around them, and a leading number is still a product
		assertEquals("[g(a,b)=a*b]", parse("g(a, b)=a b").toString());
		assertEquals("[y(x)=x+1]", parse("y=(x+1)").toString());
	}

	@Test
	public void partialDerivativesOfASurface() throws Exception {
		ArrayList<Node> fxs = parse("z=x^2+y^2");
		assertTrue(classifier.isExplicitSurface(fxs));
		Node lhs = fxs.get(0).first();
		Node fx = fxs.get(0).second();
		assertEquals("2*x", evaluator.evals(evaluator.deriv(fx, lhs.second())).last().toString());
		assertEquals("2*y", evaluator.evals(evaluator.deriv(fx, lhs.at(2))).last().toString());
	}

	Curve curve(String input) throws Exception {
		Curve c = new Curve();
		c.create(parser, parse(input), 200, 0xff3366cc);
		return c;
	}

	@Test
	public void curvesOfEachKind() throws Exception {
		Curve c = curve("y=x^2");
		assertEquals(IGraph.TYPE_EXPLICIT, c.getType());
		// The box is the lowest and highest x, then y, then z. y=x^2 over -1..1 spans y 0..1.
		assertArrayEquals(new float[] { -1, 1, 0, 1, 0, 0 }, c.getBox(), 1e-6f);
		// a constant function still gets a box of its own
		assertArrayEquals(new float[] { -1, 1, 0, 2, 0, 0 }, curve("y=0x+1").getBox(), 1e-6f);
		// cbrt is drawn for negative x too
		float[] v = curve("y=cbrt(x)").getVertices(0);
		// The first vertex is at x = -1, where cbrt gives -1.
		assertEquals(-1, v[1], 1e-3);
		assertArrayEquals(new float[] { -0.25f, 2, -1.3f, 1.3f, 0, 0 }, curve("r=1+cos(θ)").getBox(), 1e-6f);
		assertEquals(IGraph.TYPE_POLAR, curve("r=1+cos(θ)").getType());
		assertEquals(IGraph.TYPE_PARAMETRIC, curve("x=cos(t) y=sin(t)").getType());
		float[] cross = curve("y=x^3-x").getCross();
		assertEquals(6, cross.length);
	}

	@Test
	public void a3DCurveResumesRightAfterAGap() throws Exception {
		Curve3D c = new Curve3D();
		c.create(parser, parse("x=t y=1/t z=t"), 200, 0xff3366cc);
		assertEquals(2, c.getPieceCount());
		// 1/t is past 100 from t=-0.01 to 0.01, so the second piece starts at 0.02
		assertEquals(0.02, c.getVertices(1)[0], 1e-3);
		// an undefined z breaks the curve too
		c = new Curve3D();
		c.create(parser, parse("x=t y=t z=sqrt(t)"), 200, 0xff3366cc);
		for (float f : c.getBox())
			assertFalse(Float.isNaN(f));
		assertEquals(0.01, c.getVertices(0)[0], 1e-3);
	}

	@Test
	public void aPieceWhollyPastItsCapIsLeftEmpty() {
		// Two vertices whose y values, 10 and 9, are both past 1.
		ArrayList<Float> v = new ArrayList<>(java.util.List.of(0.5f, 10f, 0f, 0.6f, 9f, 0f));
		Piece piece = new Piece(v, 1, true, true);
		piece.update(-1, 1, 0xff3366cc, true);
		assertEquals(0, piece.vertices.length);
	}

	@Test
	public void implicitCurveIsOneClosedLoop() throws Exception {
		Curve c = curve("x^2+y^2=1");
		assertEquals(IGraph.TYPE_IMPLICIT, c.getType());
		assertEquals(1, c.getPieceCount());
		float[] v = c.getVertices(0);
		for (int i = 0; i < v.length; i += 3)
			assertEquals(1, Math.hypot(v[i], v[i + 1]), 2e-3);
	}

	@Test
	public void marchingSquaresSaddleFollowsTheCentre() {
		double[][] data = { { 1, 0 }, { 0, 1 } };
		MarchingSquare ms = new MarchingSquare(0, 1, 0, 1, 0, 1);
		// centre 0.5: below 0.5, so the two high corners stay apart; above 0.4, so they join
		ArrayList<ArrayList<Piece>> pieces = ms.buildContours(data, new double[] { 0.5, 0.4 });
		assertEquals(2, pieces.get(0).size());
		assertEquals(1, pieces.get(1).size());
	}

	@Test
	public void contourLoopsKeepEveryCrossing() {
		double[][] ring = { { 0, 0, 0, 0, 0 }, { 0, 1, 1, 1, 0 }, { 0, 1, 0, 1, 0 }, { 0, 1, 1, 1, 0 }, { 0, 0, 0, 0, 0 } };
		ArrayList<Piece> loops = new MarchingSquare(0, 4, 0, 4, 0, 1).buildContours(ring, new double[] { 0.5 }).get(0);
		assertEquals(2, loops.size());
		// the outer loop starts at its first cell's top crossing and keeps the corners of its
		// square: 12 crossings, then the first again twice
		java.util.List<Float> outer = loops.get(0).getRawVertices();
		assertEquals(0.4, outer.get(0), 1e-6);
		assertEquals(0.8, outer.get(1), 1e-6);
		// 12 crossings plus the first repeated twice, three floats each.
		assertEquals(14 * 3, outer.size());
		// the loop around the hole keeps all four crossings
		assertEquals(6 * 3, loops.get(1).getRawVertices().size());
	}

	@Test
	public void surfacesOfEachKind() throws Exception {
		Surface s = new Surface();
		s.create(parser, parse("z=x^2+y^2"), 42, 0xff3366cc);
		assertEquals(IGraph.TYPE_EXPLICIT, s.getType());
		assertArrayEquals(new float[] { -1, 1, -1, 1, 0, 2 }, s.getBox(), 1e-6f);
		// a 7x7 grid's major lines stay on its vertices
		s = new Surface();
		s.create(parser, parse("z=x^2+y^2"), 7, 0xff3366cc);
		for (short i : s.getMajorIndices())
			assertTrue(i >= 0 && i < s.getVertices().length / 3);
		s = new Surface();
		s.create(parser, parse("x=cos(u) y=sin(u) z=v"), 42, 0xff3366cc);
		assertEquals(IGraph.TYPE_PARAMETRIC, s.getType());
		// Index 5 is the highest z, where v ends near 3.14.
		assertEquals(3.14, s.getBox()[5], 1e-6);
	}

	@Test
	public void implicitSurfaceIsClosedWithOutwardNormals() throws Exception {
		Surface s = new Surface();
		s.create(parser, parse("x^2+y^2+z^2=0.8"), 42, 0xff3366cc);
		assertEquals(IGraph.TYPE_IMPLICIT, s.getType());
		float[] v = s.getVertices(), n = s.getNormals();
		short[] idx = s.getIndices();
		assertTrue(idx.length > 300);
		// every edge belongs to one triangle in each direction,
		HashMap<Long, Integer> edges = new HashMap<>();
		for (int t = 0; t < idx.length; t += 3)
			for (int k = 0; k < 3; k++) {
				// & 0xffff reads each index as unsigned, as GL does. The directed edge a→b becomes
				// a * 65536 + b, so 2→5 is 131077.
				long a = idx[t + k] & 0xffff, b = idx[t + (k + 1) % 3] & 0xffff;
				edges.merge(a * 65536 + b, 1, Integer::sum);
			}
		// and in the opposite direction, so normals agree; only the joins of the four slabs,
		// which are sampled apart, may leave an edge without its twin
		java.util.TreeSet<Float> joins = new java.util.TreeSet<>();
		for (long e : edges.keySet()) {
			// No directed edge may appear twice.
			assertEquals(Integer.valueOf(1), edges.get(e));
			// Swapping the halves of the key gives the reverse edge: 131077 becomes 5 * 65536 + 2.
			if (!edges.containsKey((e % 65536) * 65536 + e / 65536))
				joins.add(v[(int) (e / 65536) * 3 + 2]);
		}
		assertTrue(joins.size() <= 6);
		for (int i = 0; i < v.length; i += 3) {
			// Each vertex lies within 0.01 of radius √0.8, about 0.894.
			assertEquals(Math.sqrt(0.8), Math.sqrt(v[i] * v[i] + v[i + 1] * v[i + 1] + v[i + 2] * v[i + 2]), 0.01);
			// A positive dot product with the position means the normal points away from the
			// centre.
			assertTrue(v[i] * n[i] + v[i + 1] * n[i + 1] + v[i + 2] * n[i + 2] > 0);
		}
	}

	@Test
	public void formattedNumbersReadBackThroughTheParser() throws Exception {
		for (double d : new double[] { 0.1 + 0.2, -1234.5, 1e-7, 2.0 / 3, 1e15 }) {
			String text = UMath.format(d, 12, false);
			assertFalse(text, text.contains("E"));
			// The tolerance grows with the size of the value, so 1e15 is checked relatively.
			assertEquals(d, evaluator.evalf(parse(text).get(0)), 1e-12 * Math.max(1, Math.abs(d)));
		}
		assertEquals("0", UMath.format(-0.0, 6, false));
		assertEquals("0.333333", UMath.format(1.0 / 3, 6, false));
		assertEquals("∞", UMath.format(Double.POSITIVE_INFINITY, 12, true));
		assertEquals("9.8", UMath.format(9.8, 1, false));
	}

	@Test
	public void axisTicksInMultiplesOfPi() {
		assertEquals(-1, UMath.getPiCoeff(-3.1415927f), 0);
		assertEquals(0.5, UMath.getPiCoeff(Math.PI / 2), 0);
		// 3.14 is not close enough to π to count as a multiple.
		assertTrue(Double.isNaN(UMath.getPiCoeff(3.14)));
		assertEquals("-π", UMath.format3(-Math.PI, true));
		assertEquals("3π/4", UMath.format3(3 * Math.PI / 4, true));
		// A value this small is shown as 0.
		assertEquals("0", UMath.format3(2e-5, true));
		assertEquals("1.571", UMath.format3(Math.PI / 2, false));
		// 1.55 is within 0.05 of π/2 (1.5708), so it snaps there when π is wanted.
		assertEquals(Math.PI / 2, UMath.snap(1.55, 0.05, true, null), 1e-12);
		// 0.72 snaps to 0.7, the nearby value in the list.
		assertEquals(0.7, UMath.snap(0.72, 0.05, false, new float[] { 0.7f, 0 }), 1e-6);
	}
}
