/*
 * Checks the plan kinds StoryEngine returns as fixes arrive after configurePlanner. The first fix
 * plans a POINT, and a second fix a little further east plans a PATH. A small further move keeps
 * the plan, and a far fix with -1 and 0 as its first two arguments plans a POINT again.
 */
package app.quadetix.sdk.stories;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The planner that narration at a point and along a predicted path rests on. */
@RunWith(RobolectricTestRunner.class)
public class StoryPlannerTest
{
  @Test
  public void plansAPointThenAPathThenKeepsUntilAMovePastThePassingDistance()
  {
    try (StoryEngine engine = StoryEngine.create())
    {
      engine.configurePlanner(180, 300, 5000, 1.0, 1.0 / 3.0, 100, 30, 3, 100);
      assertEquals(StoryPlan.Kind.POINT, engine.plan(90, 10, 56.84, 35.900).mKind);
      final StoryPlan path = engine.plan(92, 10, 56.84, 35.9015);
      assertEquals(StoryPlan.Kind.PATH, path.mKind);
      // The predicted line reaches 5 km east.
      assertEquals(35.9015 + 5000 / (111_195 * Math.cos(Math.toRadians(56.84))), path.mPath[3], 0.01);
      assertEquals(StoryPlan.Kind.KEEP, engine.plan(91, 10, 56.84, 35.903).mKind);
      assertEquals(StoryPlan.Kind.POINT, engine.plan(-1, 0, 56.84, 35.920).mKind);
    }
  }
}
