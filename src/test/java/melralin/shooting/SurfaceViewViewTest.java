/*
 * Runs the game view under Robolectric and checks it through its private fields: each test builds
 * the activity, takes the SurfaceViewView and the DisplaySurface behind it, and either starts
 * frames with create() or calls the view's private methods by reflection. Helpers read and write
 * fields by name, poll with await() while the game thread runs, and compare posted-frame counts to
 * know that a frame has ended; startAt() sets a stage directly before the surface exists. close()
 * destroys the surface after each test so the game thread stops.
 */
package melralin.shooting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import melralin.shooting.stubs.ShadowDisplaySurfaceView;
import melralin.shooting.stubs.ShadowDisplaySurfaceView.DisplaySurface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** Runs the game as SurfaceViewEx joins it, on the display stand-in, and reads back its fields. */
@RunWith(RobolectricTestRunner.class)
public class SurfaceViewViewTest {
	private SurfaceViewEx activity;
	private SurfaceViewView game;
	private DisplaySurface surface;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(SurfaceViewEx.class).setup().get();
		game = (SurfaceViewView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		surface = ((ShadowDisplaySurfaceView) Shadow.extract(game)).getDisplaySurface();
	}

	@After
	public void close() throws Exception {
		// destroy() returns at once when no surface exists, so tests that never created one, or
		// destroyed it themselves, pass through here without calling the game's callbacks.
		surface.destroy();
	}

	@Test
	public void launchDrawsTitleFullScreenAndPacesFramesUntilTheSurfaceGoes() throws Exception {
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, game.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, game.getLayoutParams().height);
		assertNotNull(activity.getResources().getDrawable(R.drawable.m_goblin, null));
		// The surface comes only after the layout checks: creating it is what starts the game's
		// frames.
		surface.create(480, 762);
		frames(3);
		Bitmap frame = surface.getFrame();
		assertEquals(Color.BLACK, frame.getPixel(45, 95));		// title box
		assertEquals(Color.DKGRAY, frame.getPixel(20, 600));	// play field
		assertEquals(Color.LTGRAY, frame.getPixel(305, 700));	// control strip between the buttons
		// Paced: a loop that FPSManager did not hold back would post frames without pause.
		long start = System.nanoTime();
		int count = surface.getPostedCount();
		Thread.sleep(1000);
		// Allowed frames: elapsed seconds times 30 plus 3 for frames under way around the reads,
		// so a 1.0 s sleep allows 33.
		int paced = (int) ((System.nanoTime() - start) * 30 / 1000000000L) + 3;
		assertTrue(surface.getPostedCount() - count <= paced);
		surface.destroy();
		count = surface.getPostedCount();
		Thread.sleep(300);
		assertEquals(count, surface.getPostedCount());
		surface.create(480, 762);
		Thread loop = get("thread");
		surface.destroy();
		surface.create(480, 762);		// at once: the loop of the surface that went ends with it
		assertFalse(loop.isAlive());
	}

	@Test
	public void tapOnTitleStartsCharacterMakingOnceTheTitleIsReady() throws Exception {
		surface.create(480, 762);
		// The first tap comes while sceneNext still counts down and changes nothing; only the tap
		// after it reaches 0 starts the scene.
		tap(240, 300);
		assertEquals(0, (int) get("scene"));
		await(() -> (int) get("sceneNext") == 0);
		tap(240, 300);
		assertEquals(1, (int) get("scene"));
		assertEquals(1, (int) get("stageCnt"));
		assertEquals(0, (int) get("sceneNext"));
		assertEquals(3, hero().hp);
		assertEquals(3, hero().hp_max);
		assertEquals("キャラクターメイキング", get("message2"));
		assertEquals(7, units().size());
	}

	@Test
	public void heroMovesByButtonsAndKeysInsideThePlayFieldOnAnotherSize() throws Exception {
		startAt(1, 3);
		surface.create(720, 1280);		// scale 1.5: → is at (315, 1057)
		frames(1);
		// The press sets vx on this thread, before any frame: the assert needs no wait.
		touch(MotionEvent.ACTION_DOWN, 315, 1057);
		assertEquals(2, hero().vx);
		await(() -> hero().px > 240);
		touch(MotionEvent.ACTION_UP, 315, 1057);
		assertEquals(0, hero().vx);
		frames(1);
		int px = hero().px;
		frames(2);
		assertEquals(px, hero().px);
		touch(MotionEvent.ACTION_DOWN, 105, 1057);
		assertEquals(-2, hero().vx);
		touch(MotionEvent.ACTION_UP, 105, 1057);
		// With movSpeed 3 the keys give vx of 4 either way, and steps of 4 must still stop exactly
		// at the bounds 32 and 448, 32 in from each side of the 480 field.
		hero().movSpeed = 3;
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(-4, hero().vx);
		await(() -> hero().px == 32);
		frames(2);
		assertEquals(32, hero().px);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(0, hero().vx);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(4, hero().vx);
		await(() -> hero().px == 448);
		frames(2);
		assertEquals(448, hero().px);
	}

	@Test
	public void shotAndOtherKeysFireSwordsUpToAttackTime() throws Exception {
		startAt(1, 3);
		surface.create(480, 762);
		frames(1);
		tap(405, 705);
		// Two taps leave one sword: how many may be out at once follows attackTime, raised to 3
		// and 4 below.
		tap(405, 705);
		List<CharaUnit> tamas = get("tamas");
		assertEquals(1, tamas.size());
		CharaUnit sword = tamas.get(0);
		assertEquals(0, sword.sikibet);
		assertEquals(240, sword.px);
		assertEquals(-10, sword.vy);
		await(() -> sword.py < 586);
		hero().attackTime = 3;
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE);		// held: no second sword
		assertEquals(2, tamas.size());
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(2, tamas.size());
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z);
		// Z fires as SPACE does; releasing it between presses lets the second press fire, making
		// 3.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z);
		assertEquals(3, tamas.size());
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z);
		hero().attackTime = 4;
		List<Integer> framesSeen = slowAdds("tamas");		// no frame while a key fires
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z);
		// Two entries mean one add; equal counts mean no frame was posted during its 50 ms sleep,
		// so firing holds the frame loop back.
		assertEquals(2, framesSeen.size());
		assertEquals(framesSeen.get(0), framesSeen.get(1));
	}

	@Test
	public void characterMakingTakesTheShotImageThenTheShotStrength() throws Exception {
		startAt(1, 3);
		// freezeAll() keeps the pieces still, and the hero under piece 3 sends the tap's sword
		// into it.
		hero().px = freezeAll().get(3).px;
		surface.create(480, 762);
		tap(405, 705);
		awaitScene(2);
		assertSame(((Bitmap[]) get("imgHero"))[2], hero().image);
		tap(240, 300);
		// The tap on the title area moves to the second step, stageCnt 2, where the hero aims at
		// piece 2.
		assertEquals(2, (int) get("stageCnt"));
		freezeAll();
		frames(2);
		hero().px = freezeAll().get(2).px;
		tap(405, 705);
		awaitScene(2);
		assertEquals(5, hero().hp_max);
		assertEquals(5, hero().hp);
		assertEquals(1, hero().attackTime);
		assertEquals(1, hero().movSpeed);
		assertEquals("[さあ、冒険の旅に出かけよう]", get("message2"));
	}

	@Test
	public void stageClearWaitsForTheBlinkingAndATapOnThePlayFieldGoesOn() throws Exception {
		startAt(3, 3);
		// Every enemy dead but still blinking with gotDmgTimer 10: the clear must wait until all
		// timers reach 0.
		for (int i = 1; i < units().size(); i++) {
			units().get(i).hp = 0;
			units().get(i).gotDmgTimer = 10;
		}
		surface.create(480, 762);
		awaitScene(2);
		for (int i = 1; i < units().size(); i++)
			assertEquals(0, units().get(i).gotDmgTimer);
		assertEquals("ステージ 1 クリア！", get("message1"));
		assertEquals("［次へすすむ］", get("message2"));
		// A tap at y 600 on the play field leaves scene 2; the tap at (240, 300) after it builds
		// the next stage.
		tap(240, 600);
		assertEquals(2, (int) get("scene"));
		List<Integer> framesSeen = slowAdds("units");		// no frame while the next stage is built
		tap(240, 300);
		// 14 adds all seen at one posted count: the whole stage is built between two frames.
		assertEquals(14, framesSeen.size());
		assertEquals(1, framesSeen.stream().distinct().count());
		assertEquals(1, (int) get("scene"));
		// stageCnt 4 is shown as stage 2: counts 1 and 2 are character making, 3 is stage 1.
		assertEquals(4, (int) get("stageCnt"));
		assertEquals("ステージ2 スタート！", get("message1"));
		assertTrue((int) get("sceneNext") > 0);
	}

	@Test
	public void combatSwordsKillGoblinsWhileTheirBulletsAndTouchCostHp() throws Exception {
		startAt(3, 1000);
		// attackRate 0 on every enemy keeps bullets out until shot's rate is raised below.
		for (int i = 1; i < units().size(); i++)
			units().get(i).attackRate = 0;
		CharaUnit shot = freeze(units().get(1));		// above the hero: takes the swords
		shot.hp = 5;
		shot.armorClass = 1;
		CharaUnit touching = freeze(units().get(2));	// on the hero
		touching.minX = 0;
		touching.minY = 0;
		touching.maxY = 650;
		touching.px = hero().px = 40;
		touching.py = hero().py;
		touching.hp = 3;
		CharaUnit walker = units().get(5);
		surface.create(480, 762);
		await(() -> walker.px != 250);
		await(() -> touching.hp == 0);
		frames(1);
		assertEquals(997, hero().hp);		// 1 a frame, each side, for the 3 frames it lived
		shot.attackRate = 1000;
		await(() -> hero().hp < 997);
		hero().atkPower = 3;
		// Damage is atkPower minus armorClass, at least 1: 3 - 1 takes hp 5 to 3, 3 - 5 gives 1
		// taking 3 to 2, 3 - 0 takes 2 to 0.
		hero().attackTime = 3;
		tap(405, 705);
		await(() -> shot.hp == 3);			// 3 - armor 1
		shot.armorClass = 5;
		tap(405, 705);
		await(() -> shot.hp == 2);			// at least 1
		shot.armorClass = 0;
		tap(405, 705);
		await(() -> shot.hp == 0);
		assertEquals(1, (int) get("scene"));
	}

	@Test
	public void killingTheLeaderEndsEveryEnemyAndClearsTheStage() throws Exception {
		for (int stage : new int[] {7, 10}) {
			startAt(stage, 1000);
			CharaUnit leader = freeze(units().get(1));
			leader.hp = 1;
			leader.minY = 0;
			leader.maxY = 650;
			leader.py = 500;
			hero().px = leader.px;
			surface.create(480, 762);
			frames(1);
			tap(405, 705);
			await(() -> leader.hp == 0);
			// The leader's death ends the others in later frames, not at once, so their hp is
			// awaited.
			await(() -> units().stream().skip(1).allMatch(u -> u.hp == 0));
			awaitScene(2);
			surface.destroy();
		}
	}

	@Test
	public void merchantAndLevelUpChangeTheParameterOfTheShotDie() throws Exception {
		startAt(5, 3);
		hero().px = freezeAll().get(2).px;		// 2: chain mail
		surface.create(480, 762);
		frames(1);
		tap(405, 705);
		await(() -> hero().armorClass == 1);
		surface.destroy();
		startAt(8, 3);
		hero().px = freezeAll().get(1).px;		// 1: skill
		surface.create(480, 762);
		frames(1);
		tap(405, 705);
		await(() -> hero().attackTime == 2);
	}

	@Test
	public void gameOverTapReturnsToTheTitle() throws Exception {
		startAt(3, 3);
		hero().hp = 0;
		surface.create(480, 762);
		awaitScene(9);
		assertEquals("ゲームオーバー", get("message1"));
		tap(240, 300);
		assertEquals(0, (int) get("scene"));
	}

	@Test
	public void gameClearLoopsToStageThreeWithStrongerEnemies() throws Exception {
		startAt(10, 3);
		for (int i = 1; i < units().size(); i++)
			units().get(i).hp = 0;
		surface.create(480, 762);
		awaitScene(2);
		assertEquals("ゲームクリア！", get("message1"));
		tap(240, 300);
		// The tap loops to stageCnt 3 with roundCnt 2, so the first enemy comes with hp_max 2 and
		// atkPower 2.
		assertEquals(3, (int) get("stageCnt"));
		assertEquals(2, (int) get("roundCnt"));
		assertEquals(2, units().get(1).hp_max);
		assertEquals(2, units().get(1).atkPower);
	}

	@Test
	public void changeParasCapsAtTheHeroMaximumWithItsTradeOffs() throws Exception {
		// gameStart sets a fresh hero with no surface; each bonus code goes through changeParas by
		// reflection.
		call("gameStart");
		CharaUnit h = hero();
		h.movSpeed = 2;
		bonus(21);		// armour +2, speed -1
		assertEquals(2, h.armorClass);
		assertEquals(1, h.movSpeed);
		// A second +2 armour stops at the cap of 3, and speed stays at its floor of 1.
		bonus(21);
		assertEquals(3, h.armorClass);
		assertEquals(1, h.movSpeed);
		bonus(22);		// speed +2, armour -1 with no floor
		assertEquals(3, h.movSpeed);
		h.armorClass = 0;
		bonus(22);
		assertEquals(-1, h.armorClass);
		h.attackTime = 2;
		bonus(11);		// attack +2, fire -1
		assertEquals(3, h.atkPower);
		assertEquals(1, h.attackTime);
		// Attack already at 3 stays 3, and fire, at its floor of 1, stays 1.
		bonus(11);
		assertEquals(1, h.attackTime);
		bonus(12);		// fire +2, attack -1
		assertEquals(3, h.attackTime);
		assertEquals(2, h.atkPower);
		// Codes 2 to 5 raise one value alone: two of code 2 take atkPower from 2 to 3 and no
		// further.
		bonus(2);
		bonus(2);
		assertEquals(3, h.atkPower);
		bonus(3);
		assertEquals(3, h.attackTime);
		bonus(4);
		assertEquals(3, h.movSpeed);
		h.armorClass = 3;
		bonus(5);
		assertEquals(3, h.armorClass);
		h.hp = 1;
		bonus(1);		// no cap
		bonus(1);
		// Code 1 adds 2 to hp_max and hp each time: 3, 5, 7 and 1, 3, 5.
		assertEquals(7, h.hp_max);
		assertEquals(5, h.hp);
	}

	@Test
	public void laterRoundsRaisePowerUpToSixAndHpByRound() throws Exception {
		call("gameStart");
		set("roundCnt", 3);
		call("setStage", 4);
		assertEquals(4, units().get(1).atkPower);	// orc 2 + 2
		assertEquals(4, units().get(1).hp_max);		// 2 + 2 * 2 / 2
		assertEquals(3, units().get(2).atkPower);	// goblin 1 + 2
		assertEquals(3, units().get(2).hp);			// hp 1 grows by one a round
		set("roundCnt", 6);
		// Round 6 would take orc power to 2 + 5 = 7 and goblin to 1 + 5 = 6; both come out 6, the
		// cap.
		call("setStage", 4);
		assertEquals(6, units().get(1).atkPower);
		assertEquals(6, units().get(2).atkPower);
		set("roundCnt", 2);
		call("setStage", 10);
		assertEquals(12, units().get(1).hp_max);	// goblin hero 8 + 8 / 2
		assertEquals(7, units().get(4).hp);			// orc soldier 5 + 5 / 2
	}

	@Test
	public void touchPositionsMapToButtonsWithStrictBounds() throws Exception {
		// Codes at 480x762: 1 the left button, 2 the right, 3 the shot button, 4 the play field, 0
		// none. All bounds are strict, so x 140, x 300, y 762, x 0 and x 480 give 0, and the play
		// field ends below y 550.
		int[][] cases = {
			{139, 700, 1}, {140, 700, 0}, {141, 700, 2}, {279, 700, 2}, {300, 700, 0}, {331, 700, 3},
			{479, 761, 3}, {240, 762, 0}, {240, 650, 0}, {240, 600, 0}, {240, 549, 4}, {0, 300, 0},
			{480, 300, 0}};
		for (int[] c : cases)
			assertEquals(c[0] + "," + c[1], c[2], (int) call("chkTouchPos", c[0], c[1]));
	}

	@Test
	public void enemiesGrowStrongerAsFewerAreLeft() throws Exception {
		startAt(10, 1000);
		CharaUnit leader = units().get(1);
		surface.create(480, 762);
		// enemies left, then shot rate and speed factors
		float[][] tiers = {{20, 0.3f, 0.5f}, {19, 0.7f, 0.7f}, {10, 0.7f, 0.7f}, {9, 1, 1}, {3, 1, 1},
			{2, 2, 1.5f}, {1, 4, 2}};
		for (float[] tier : tiers) {
			// Kills from the back until tier[0] enemies are left, then waits for the factors the
			// game sets for that count.
			for (int i = units().size() - 1; i > tier[0]; i--)
				units().get(i).hp = 0;
			await(() -> (float) get("enemyAtkRateUp") == tier[1] && (float) get("enemyMovSpeedUp") == tier[2]);
		}
		await(() -> leader.minX == 0 && leader.maxX == 480);
		assertEquals(1, (int) get("scene"));
	}

	// ---- helpers ----

	/** Sets the game on a stage as a tap would, before the surface starts its thread. */
	private void startAt(int stage, int heroHp) throws Exception {
		call("gameStart");
		hero().hp_max = heroHp;
		set("stageCnt", stage);
		call("setStage", stage);
		set("scene", 1);
		set("sceneNext", 0);
	}

	/** Makes each add to the named list slow, and records the frames posted before and after it. */
	private List<Integer> slowAdds(String name) throws Exception {
		// The named list is swapped for a copy whose add() reads the posted count, sleeps 50 ms,
		// and reads it again; a frame drawn during the add makes the two differ.
		List<Integer> framesSeen = new ArrayList<>();
		set(name, new ArrayList<CharaUnit>(get(name)) {
			@Override
			public boolean add(CharaUnit unit) {
				framesSeen.add(surface.getPostedCount());
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				framesSeen.add(surface.getPostedCount());
				return super.add(unit);
			}
		});
		return framesSeen;
	}

	private CharaUnit freeze(CharaUnit unit) {
		unit.vx = 0;
		unit.vy = 0;
		return unit;
	}

	/** Stops every piece but the hero, so that a sword goes where it is aimed. */
	private List<CharaUnit> freezeAll() {
		units().stream().skip(1).forEach(this::freeze);
		return units();
	}

	private void bonus(int lvUpBonus) throws Exception {
		call("changeParas", new CharaUnit(lvUpBonus, null, 1, 0, 0));
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void touch(int action, float x, float y) {
		// Events are handled on this thread before dispatch returns, so tests can assert right
		// after without waiting.
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void key(int action, int code) {
		game.dispatchKeyEvent(new KeyEvent(action, code));
	}

	private void frames(int n) throws InterruptedException {
		int target = surface.getPostedCount() + n;
		await(() -> surface.getPostedCount() >= target);
	}

	/** Waits for the scene, and for the frame that set it to end. */
	private void awaitScene(int scene) throws InterruptedException {
		await(() -> (int) get("scene") == scene);
		frames(1);
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 2000; i++) {
			if (done.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		fail("not reached within 20 s");
	}

	private CharaUnit hero() {
		return get("hero");
	}

	private List<CharaUnit> units() {
		return get("units");
	}

	@SuppressWarnings("unchecked")
	private <T> T get(String name) {
		try {
			// Fields are found by name at run time: renaming one in SurfaceViewView breaks these
			// tests only when they run.
			Field f = SurfaceViewView.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void set(String name, Object value) throws Exception {
		Field f = SurfaceViewView.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(game, value);
	}

	private Object call(String name, Object... args) throws Exception {
		// The first method with the name is called, whatever its parameters, so overloads would be
		// picked by getDeclaredMethods order.
		for (Method m : SurfaceViewView.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(game, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
