/*
 * Calls the step ceiling helpers of NcaCalculations directly on small inputs. The tests check
 * which cases are peers, the empty zone above the step ceiling as a share of the 10 by 10 scope,
 * the bottleneck lookup, and how a ceiling regression line is cut off at the edge of the scope.
 */
package com.solrirel.integrity.guard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.license6.Construct2;

class NcaCalculationsTest {

	/** A variable on a 0 to 10 scale. */
	private static Construct2 variable(String caption) {
		ScaleInformation scale = new ScaleInformation(null, 0d, 10d);
		UUID id = UUID.randomUUID();
		return new Construct2() {
			public UUID getId() {
				return id;
			}

			public ScaleInformation getScaleInformation() {
				return scale;
			}

			public boolean isMetric() {
				return true;
			}

			public String getCaption() {
				return caption;
			}

			public ScaleType getScaleType() {
				return null;
			}
		};
	}

	private final Construct2 x = variable("x");
	private final Construct2 y = variable("y");

	@Test
	void ceilingEnvelopmentEffectSizeIsTheEmptyUpperLeftZoneOverTheScope() {
		double[] condition = { 2, 5, 8, 1, 6, 5 };
		double[] outcome = { 4, 8, 10, 1, 3, 6 };
		// Peers are cases with no other case at or left of them and at or above them: (1, 1), (2,
		// 4), (5, 8) and (8, 10), sorted by x; (5, 6) and (6, 3) both lie under (5, 8).
		Matrix<String, Construct2> peers = NcaCalculations.peerPoints(NcaCalculations.peerIndices(condition, outcome), y, x);

		assertArrayEquals(new double[] { 1, 2, 5, 8 }, peers.getColumn(0));
		assertArrayEquals(new double[] { 1, 4, 8, 10 }, peers.getColumn(1));
		// 1*10 + 1*9 + 3*6 + 3*2 of the 10*10 scope
		assertEquals(0.43, NcaCalculations.ceFdhEffectSize(peers, y, x), 1e-12);
		// Outcome level 0 is expected to give NaN; levels 3, 7 and 10 need the x of the first peer
		// that reaches them, that is 2 from (2, 4), 5 from (5, 8) and 8 from (8, 10).
		assertArrayEquals(new double[] { Double.NaN, 2, 5, 8 },
				NcaCalculations.ceFdhBottleneck(new double[] { 0, 3, 7, 10 }, peers, x));
	}

	@Test
	void ceilingRegressionZoneIsClippedToTheScope() {
		// The arguments are intercept, then slope: y = 0 + x cuts the scope along its diagonal,
		// leaving half of it, 0.5, empty.
		assertEquals(0.5, NcaCalculations.crFdhEffectSize(0, 1, y, x), 1e-12);
		// y = 5 + x leaves the scope at x = 5: only the triangle 5*5/2 stays empty
		assertEquals(0.125, NcaCalculations.crFdhEffectSize(5, 1, y, x), 1e-12);
		// The line y = 5 + x meets the top of the scope, y = 10, at x = 5, and that point is
		// returned as key and value.
		assertEquals(List.of(5d, 5d), List.of(NcaCalculations.crFdhInefficiencyPoint(5, 1, y, x).getKey(),
				NcaCalculations.crFdhInefficiencyPoint(5, 1, y, x).getValue()));
	}
}
