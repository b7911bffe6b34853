/*
 * Runs a small vertical shooter on a SurfaceView: a 480×762 design-space field is scaled to the
 * real surface, with a play area above y 650 and three touch buttons below it. A background thread
 * started in surfaceCreated loops over frames; each frame it locks the view, moves and collides
 * every unit in `units` and every bullet in `tamas`, updates the scene, draws, and then sleeps for
 * the time FPSManager returns. Touch and key handlers run on the UI thread and lock the same view
 * to steer the hero, fire, and start or advance stages through setStage. The list index 0 is
 * always the hero, and the countdown `sceneNext` pauses all game logic and input while it is above
 * zero.
 */
package melralin.shooting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

//-----------------------------------------------------------------------------
// 以下、メインとなるクラス
//-----------------------------------------------------------------------------
public class SurfaceViewView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	// 定数
	private static final int FP = ViewGroup.LayoutParams.FILL_PARENT;
	private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * Target frame rate; the speed factor gameSpeedRvRate is set to 30 divided by the measured
	 * FPS, so at 15 FPS every per-frame move and shot step is doubled.
	 */
	private static final int FRAME_PER_SECOND = 30;
	/**
	 * Only GAMESPEED_FAST is read in the shown code, as the starting value of the static speed
	 * factor.
	 */
	private static final float GAMESPEED_FAST = 1.0f;
	private static final float GAMESPEED_MIDDLE = 0.80f;
	private static final float GAMESPEED_SLOW = 0.6f;
	/**
	 * Upper bound that changeParas applies to the hero's attack, rapid fire, speed and armor, and
	 * also the hero's starting hp_max in gameStart; the +2 hp pick in changeParas is not bounded
	 * by it.
	 */
	private static final int PARA_MAX_HERO = 3;
	/**
	 * Cap on round-scaled enemy attack power; because enemy shots pick imgTama[atkPower], a cap of
	 * 6 keeps that index within the seven-entry bullet image array.
	 */
	private static final int PARA_MAX_ENEMY_POW = 6;
	/**
	 * Every coordinate below is in this 480×762 design space; surfaceChanged computes `scale` so
	 * the canvas and touch points map onto it.
	 */
	private static final int C_viewWidth = 480;
	private static final int C_viewHeight = 762;
	/**
	 * Units move only above this line; everything from y 650 to 762 is the button strip.
	 */
	private static final int C_playFldBorder = 650;	// 操作部の境界
	/**
	 * Rectangle used by chkTouchPos for "anywhere on the main screen" taps that advance after
	 * stage clear or game over; it stops at y 550, above the button strip.
	 */
	private static final int C_BTN_MAIN_MIN_X = 0;
	private static final int C_BTN_MAIN_MIN_Y = 0;
	private static final int C_BTN_MAIN_MAX_X = 480;
	private static final int C_BTN_MAIN_MAX_Y = 550;
	private static final int C_BTN_LEFT_MIN_X = 0;
	private static final int C_BTN_LEFT_MAX_X = 140;
	private static final int C_BTN_LEFT_MIN_Y = 650;
	private static final int C_BTN_LEFT_MAX_Y = 762;
	private static final int C_BTN_RIGHT_MIN_X = 140;
	private static final int C_BTN_RIGHT_MAX_X = 280;
	private static final int C_BTN_RIGHT_MIN_Y = 650;
	private static final int C_BTN_RIGHT_MAX_Y = 762;
	private static final int C_BTN_SHOT_MIN_X = 330;
	private static final int C_BTN_SHOT_MAX_X = 480;
	private static final int C_BTN_SHOT_MIN_Y = 650;
	private static final int C_BTN_SHOT_MAX_Y = 762;
	/**
	 * Drawn buttons are inset by this margin from their hit areas: the left button is drawn from 5
	 * to 135 by 655 to 757, while chkTouchPos accepts 0 to 140 by 650 to 762.
	 */
	private static final int C_BTN_MARGIN = 5;
	private static final RectF C_RCT_BTN_LEFT = new RectF(C_BTN_MARGIN, C_BTN_LEFT_MIN_Y + C_BTN_MARGIN, C_BTN_LEFT_MAX_X
			- C_BTN_MARGIN, C_BTN_LEFT_MAX_Y - C_BTN_MARGIN);
	private static final RectF C_RCT_BTN_RIGHT = new RectF(C_BTN_RIGHT_MIN_X + C_BTN_MARGIN, C_BTN_RIGHT_MIN_Y
			+ C_BTN_MARGIN, C_BTN_RIGHT_MAX_X - C_BTN_MARGIN, C_BTN_RIGHT_MAX_Y - C_BTN_MARGIN);
	private static final RectF C_RCT_BTN_SHOT = new RectF(C_BTN_SHOT_MIN_X + C_BTN_MARGIN, C_BTN_SHOT_MIN_Y
			+ C_BTN_MARGIN, C_BTN_SHOT_MAX_X - C_BTN_MARGIN, C_BTN_SHOT_MAX_Y - C_BTN_MARGIN);
	/**
	 * Codes returned by chkTouchPos and switched on in onTouchEvent.
	 */
	private static final int C_BTN_OTHER = 0;
	private static final int C_BTN_LEFT = 1;
	private static final int C_BTN_RIGHT = 2;
	private static final int C_BTN_SHOT = 3;
	private static final int C_BTN_MAIN_SCREEN = 4;
	/**
	 * setStage always adds the hero first, so loops that start at IDX_1ST_ENEMY_UNIT skip it and
	 * index checks against IDX_HERO_UNIT identify it.
	 */
	private static final int IDX_HERO_UNIT = 0;
	private static final int IDX_1ST_ENEMY_UNIT = 1;
	/**
	 * Shrinks the horizontal half-width of a unit's bullet hit box; a 64 px unit is hit when |dx|
	 * < 28 and |dy| < 24 (the vertical margin there is a literal 8).
	 */
	private static final int NON_HIT_MARGIN = 4;
	/**
	 * When more than 1000 bullets are stored, the run loop removes the oldest 901 of them after
	 * posting the frame.
	 */
	private static final int SHOT_BUFFER_MAX = 1000;
	private static final int SHOT_BUFFER_CLR = 900;
	/**
	 * Bullet speeds in px per frame before the speed factor: hero swords go up at 10, enemy shots
	 * go down at 7.
	 */
	private static final int SHOT_SPEED_PER_FRAME_HERO = 10;
	private static final int SHOT_SPEED_PER_FRAME_ENEMY = 7;
	private static final int MOVE_PER_FRAME_HERO = 1;
	private static final int MOVE_PER_FRAME_ENEMY = 1;
	/**
	 * Stage number after which the clear screen offers to set out on the adventure; stages 1 and 2
	 * are the character-making screens.
	 */
	private static final int C_CHARA_MAKE_END = 2;
	private static final String GAME_TITLE = "冒険者伝説";
	private static final String GAME_TITLE_SUB = " <予告編>";
	private static final String GAME_TITLE_MSG = "［開始］";
	private static final String COPYRIGHT = "Copyright(C)　2011 T.Sato All rights reserved.";
	/**
	 * stageCnt only takes values 1 to 10: it starts at 1, increases by one per clear, and after 10
	 * returns to 3 with roundCnt raised by one.
	 */
	private static final int C_STAGE_FIRST = 1;
	private static final int C_STAGE_LAST = 10;
	private static final int C_STAGE_LOOP_TO = 3;
	// シーン定数
	private static final int S_TITLE = 0;
	private static final int S_PLAY = 1;
	private static final int S_STAGECLEAR = 2;
	private static final int S_GAMEOVER = 9;
	// デバッグ時、変更してください
	private final boolean isFpsTestMode = false;
	private final boolean isFpsDisp = true;
	// デバッグ用にfps値を利用
	private FPSManager fpsM = new FPSManager(FRAME_PER_SECOND);
	/**
	 * Last FPS sample, refreshed every 30 loops for the on-screen readout and at stage start or
	 * clear for the speed factor.
	 */
	private float nowFPS = FRAME_PER_SECOND;
	// シーンNo
	private int scene = S_TITLE;						// 0:タイトル、1:プレイ、2:ステージクリア、9:ゲームオーバー
	/**
	 * Length in frames of the current scene-change pause; the message flicker timing in run() is
	 * derived from it.
	 */
	private int sceneNextStart = FRAME_PER_SECOND; 
	/**
	 * Frames left in the scene-change pause; while above zero, units and bullets stay still and
	 * touch and key input is dropped. The initial 30 makes the title show its preparing text for
	 * the first second.
	 */
	private int sceneNext = sceneNextStart;
	/**
	 * stageCnt is the setStage argument; stageDsp is the stage number shown to the player, 0 on
	 * screens that are not combat stages.
	 */
	private int stageCnt = 0;
	private int stageDsp = 0;
	/**
	 * Set when a unit with leaderFlg 1 dies; the next play bookkeeping pass kills every other
	 * enemy and clears it.
	 */
	private boolean leaderDead = false;
	/**
	 * Completed loops through stages 3 to 10, starting at 1; setStage scales enemy attack and hp
	 * by roundCnt − 1.
	 */
	private int roundCnt = 1;
	// ゲーム速度変数
	private static float gameSpeedRvRate = GAMESPEED_FAST;
	// その他
	private float scale = 0;					// 拡大縮小率 
	/**
	 * units holds the hero at index 0 followed by the stage's enemies or choice targets; tamas
	 * holds all bullets from both sides.
	 */
	private List<CharaUnit> units = new ArrayList<CharaUnit>();
	private CharaUnit hero = null;
	private List<CharaUnit> tamas = new ArrayList<CharaUnit>();
	/**
	 * Latch that blocks repeated hero shots from one held key until onKeyUp clears it; touch SHOT
	 * clears it straight after firing so each tap shoots.
	 */
	private boolean shotFlg = false;
	/**
	 * Hero swords currently alive; firing requires it below hero.attackTime, and it is decremented
	 * when a sword hits a wall or uses its last hit.
	 */
	private volatile int shotCnt = 0;
	private String message1 = null;
	private String message2 = null;
	private String choiceMsg0 = null;
	private String choiceMsg1 = null;
	private String choiceMsg2 = null;
	private String choiceMsg3 = null;
	/**
	 * enemyCnt is the count of living non-hero units from the latest bookkeeping pass,
	 * enemyCntBefore the count from the pass before, and enemyCntNowDead the dead ones still
	 * flashing.
	 */
	private int enemyCnt = 0;
	private int enemyCntBefore = 0;
	private int enemyCntNowDead = 0;
	/**
	 * Multipliers chosen from the living enemy count; setStage resets both to 0, so enemies
	 * neither move nor fire until the first bookkeeping pass after the pause sets them.
	 */
	private float enemyAtkRateUp = 0;		// 敵の攻撃回数（射撃本数）　UPの度合い
	private float enemyMovSpeedUp = 0;		// 敵の移動スピード　 UPの度合い
	// 画像読み込み用
	private Resources r = getResources();
	private Bitmap damageImage, imgSword;
	/**
	 * Bullet images indexed by attack power 1 to 6; entries 0 and 1 hold the same image.
	 */
	private Bitmap[] imgTama = new Bitmap[7];
	/**
	 * Indexed 1 to 3 for the numbered choice targets; entry 0 is never loaded.
	 */
	private Bitmap[] imgNumber = new Bitmap[4];
	private Bitmap[] imgHero = new Bitmap[6];
	private Bitmap background;
	// Image定数定義（モンスター）
	private final Bitmap C_IMG_M_armor = BitmapFactory.decodeResource(r, R.drawable.m_armor);
	private final Bitmap C_IMG_M_barbarian = BitmapFactory.decodeResource(r, R.drawable.m_barbarian);
	private final Bitmap C_IMG_M_birdman = BitmapFactory.decodeResource(r, R.drawable.m_birdman);
	private final Bitmap C_IMG_M_bishop = BitmapFactory.decodeResource(r, R.drawable.m_bishop);
	private final Bitmap C_IMG_M_crab = BitmapFactory.decodeResource(r, R.drawable.m_crab);
	private final Bitmap C_IMG_M_death = BitmapFactory.decodeResource(r, R.drawable.m_death);
	private final Bitmap C_IMG_M_demon = BitmapFactory.decodeResource(r, R.drawable.m_demon);
	private final Bitmap C_IMG_M_devil = BitmapFactory.decodeResource(r, R.drawable.m_devil);
	private final Bitmap C_IMG_M_dragongreen = BitmapFactory.decodeResource(r, R.drawable.m_dragongreen);
	private final Bitmap C_IMG_M_dragonred = BitmapFactory.decodeResource(r, R.drawable.m_dragonred);
	private final Bitmap C_IMG_M_dullahan = BitmapFactory.decodeResource(r, R.drawable.m_dullahan);
	private final Bitmap C_IMG_M_gargouille = BitmapFactory.decodeResource(r, R.drawable.m_gargouille);
	private final Bitmap C_IMG_M_ghoul = BitmapFactory.decodeResource(r, R.drawable.m_ghoul);
	private final Bitmap C_IMG_M_goblin = BitmapFactory.decodeResource(r, R.drawable.m_goblin);
	private final Bitmap C_IMG_M_goblinhero = BitmapFactory.decodeResource(r, R.drawable.m_goblinhero);
	private final Bitmap C_IMG_M_gorem = BitmapFactory.decodeResource(r, R.drawable.m_gorem);
	private final Bitmap C_IMG_M_gost = BitmapFactory.decodeResource(r, R.drawable.m_gost);
	private final Bitmap C_IMG_M_griffon = BitmapFactory.decodeResource(r, R.drawable.m_griffon);
	private final Bitmap C_IMG_M_hobgoblin = BitmapFactory.decodeResource(r, R.drawable.m_hobgoblin);
	private final Bitmap C_IMG_M_imp = BitmapFactory.decodeResource(r, R.drawable.m_imp);
	private final Bitmap C_IMG_M_leprechaun = BitmapFactory.decodeResource(r, R.drawable.m_leprechaun);
	private final Bitmap C_IMG_M_lizardman = BitmapFactory.decodeResource(r, R.drawable.m_lizardman);
	private final Bitmap C_IMG_M_manticore = BitmapFactory.decodeResource(r, R.drawable.m_manticore);
	private final Bitmap C_IMG_M_mantis = BitmapFactory.decodeResource(r, R.drawable.m_mantis);
	private final Bitmap C_IMG_M_mummy = BitmapFactory.decodeResource(r, R.drawable.m_mummy);
	private final Bitmap C_IMG_M_ogre = BitmapFactory.decodeResource(r, R.drawable.m_ogre);
	private final Bitmap C_IMG_M_orc = BitmapFactory.decodeResource(r, R.drawable.m_orc);
	private final Bitmap C_IMG_M_orcsld = BitmapFactory.decodeResource(r, R.drawable.m_orcsld);
	private final Bitmap C_IMG_M_skeleton = BitmapFactory.decodeResource(r, R.drawable.m_skeleton);
	private final Bitmap C_IMG_M_slime = BitmapFactory.decodeResource(r, R.drawable.m_slime);
	private final Bitmap C_IMG_M_snake = BitmapFactory.decodeResource(r, R.drawable.m_snake);
	private final Bitmap C_IMG_M_spider = BitmapFactory.decodeResource(r, R.drawable.m_spider);
	private final Bitmap C_IMG_M_titan = BitmapFactory.decodeResource(r, R.drawable.m_titan);
	private final Bitmap C_IMG_M_trol = BitmapFactory.decodeResource(r, R.drawable.m_trol);
	private final Bitmap C_IMG_M_vampire = BitmapFactory.decodeResource(r, R.drawable.m_vampire);
	private final Bitmap C_IMG_M_werewolf = BitmapFactory.decodeResource(r, R.drawable.m_werewolf);
	private final Bitmap C_IMG_M_wizard = BitmapFactory.decodeResource(r, R.drawable.m_wizard);
	// モンスターデータマスター
	private HashMap<Integer, CharaUnit> monsterMst = new HashMap<Integer, CharaUnit>();
	// tmp変数（弾）
	private CharaUnit tamaTmp;
	private SurfaceHolder holder;
	private Thread thread;

	// コンストラクタ
	public SurfaceViewView(Context context) {
		super(context);

		// Registering as the holder callback is what starts and stops the game thread with the
		// surface.
		holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);
		// Both loads run on the UI thread in the constructor, so every bitmap exists before
		// surfaceCreated starts the loop.
		readImages();
		makeMonsterMst();
	}

	// 画像読み込み
	private void readImages() {
		// noimage is the frame shown on alternate frames while a unit's damage timer runs; sword
		// is the hero's bullet image.
		damageImage = BitmapFactory.decodeResource(r, R.drawable.noimage);
		imgSword = BitmapFactory.decodeResource(r, R.drawable.sword);
		imgTama[0] = BitmapFactory.decodeResource(r, R.drawable.tama01);
		imgTama[1] = BitmapFactory.decodeResource(r, R.drawable.tama01);
		imgTama[2] = BitmapFactory.decodeResource(r, R.drawable.tama02);
		imgTama[3] = BitmapFactory.decodeResource(r, R.drawable.tama03);
		imgTama[4] = BitmapFactory.decodeResource(r, R.drawable.tama04);
		imgTama[5] = BitmapFactory.decodeResource(r, R.drawable.tama05);
		imgTama[6] = BitmapFactory.decodeResource(r, R.drawable.tama06);
		imgNumber[1] = BitmapFactory.decodeResource(r, R.drawable.num01);
		imgNumber[2] = BitmapFactory.decodeResource(r, R.drawable.num02);
		imgNumber[3] = BitmapFactory.decodeResource(r, R.drawable.num03);
		imgHero[0] = BitmapFactory.decodeResource(r, R.drawable.h01);
		imgHero[1] = BitmapFactory.decodeResource(r, R.drawable.h02);
		imgHero[2] = BitmapFactory.decodeResource(r, R.drawable.h03);
		imgHero[3] = BitmapFactory.decodeResource(r, R.drawable.h04);
		imgHero[4] = BitmapFactory.decodeResource(r, R.drawable.h05);
		imgHero[5] = BitmapFactory.decodeResource(r, R.drawable.h06);
		background = BitmapFactory.decodeResource(r, R.drawable.background01);
	}

	// モンスターマスターデータ作成
	private void makeMonsterMst() {
		// Twelve templates: four regular monsters, the three literal ids 100 to 102 used by the
		// final stage, and five bosses used by the default setStage branch.
		monsterMst.put(Const.C_ID_M_goblin, MakeMonsterData(Const.C_ID_M_goblin));
		monsterMst.put(Const.C_ID_M_orc, MakeMonsterData(Const.C_ID_M_orc));
		monsterMst.put(Const.C_ID_M_crab, MakeMonsterData(Const.C_ID_M_crab));
		monsterMst.put(Const.C_ID_M_leprechaun, MakeMonsterData(Const.C_ID_M_leprechaun));
		// スペシャル
		monsterMst.put(100, MakeMonsterData(100));
		monsterMst.put(101, MakeMonsterData(101));
		monsterMst.put(102, MakeMonsterData(102));
		// ボス
		monsterMst.put(Const.C_ID_M_bishop, MakeMonsterData(Const.C_ID_M_bishop));
		monsterMst.put(Const.C_ID_M_imp, MakeMonsterData(Const.C_ID_M_imp));
		monsterMst.put(Const.C_ID_M_spider, MakeMonsterData(Const.C_ID_M_spider));
		monsterMst.put(Const.C_ID_M_gorem, MakeMonsterData(Const.C_ID_M_gorem));
		monsterMst.put(Const.C_ID_M_dragongreen, MakeMonsterData(Const.C_ID_M_dragongreen));
	}

	// モンスターデータ作成
	private CharaUnit MakeMonsterData(int monsterId) {
		// Defaults apply to any id the switch does not match; image then stays null.
		Bitmap image = null;
		int size = 64;
		int hp_max = 1;
		int atkPower = 1;
		int armorClass = 0;
		int shotKind = 0;	// マルチショット
		// attackRate is compared each frame with a dice roll in run(); at speed factor 1 and
		// multiplier 1 a goblin fires when the roll is 5 or below.
		int attackRate = 5;		// N/1000（ランダムチェックにより、毎フレーム１回射撃のチャンス)
		// vx and vy are px per frame before the speed and enemy multipliers; a vy of 0 keeps the
		// unit on its starting row.
		int vx = 10;
		int vy = 10;
		switch (monsterId) {
		// 通常オーク
		case Const.C_ID_M_orc:
			image = C_IMG_M_orc;
			size = 64;
			hp_max = 2;
			atkPower = 2;
			armorClass = 0;
			shotKind = 0;	// マルチショット
			attackRate = 5;		// N/1000（ランダムチェックにより、毎フレーム１回射撃のチャンス)
			vx = 2;
			vy = 2;
			break;
		// オーク兵士
		case 101:
			image = C_IMG_M_orcsld;
			size = 64;
			hp_max = 5;
			atkPower = 3;
			armorClass = 0;
			shotKind = 0;	// マルチショット
			attackRate = 5;		// N/1000（ランダムチェックにより、毎フレーム１回射撃のチャンス)
			vx = 2;
			vy = 2;
			break;
		// 狙撃オーク
		case 102:
			image = C_IMG_M_orc;
			size = 64;
			hp_max = 2;
			atkPower = 2;
			armorClass = 0;
			shotKind = 0;	// マルチショット
			attackRate = 10;		// N/1000（ランダムチェックにより、毎フレーム１回射撃のチャンス)
			vx = 2;
			vy = 2;
			break;
		// 通常ゴブリン
		case Const.C_ID_M_goblin:
			image = C_IMG_M_goblin;
			size = 64;
			hp_max = 1;
			atkPower = 1;
			armorClass = 0;
			shotKind = 0;	// マルチショット
			attackRate = 5;		// N/1000（ランダムチェックにより、毎フレーム１回射撃のチャンス)
			vx = 2;
			vy = 2;
			break;
		// レプラコーン
		case Const.C_ID_M_leprechaun:
			image = C_IMG_M_leprechaun;
			size = 32;
			hp_max = 1;
			atkPower = 1;
			armorClass = 0;
			shotKind = 0;	// マルチショット
			attackRate = 5;		// N/1000（ランダムチェックにより、毎フレーム１回射撃のチャンス)
			vx = 7;
			vy = 6;
			break;
		// 勇者ゴブリン
		case 100:
			image = C_IMG_M_goblinhero;
			size = 64;
			hp_max = 8;
			atkPower = 3;
			armorClass = 0;
			shotKind = 0;	// マルチショット
			attackRate = 10;		// N/1000（ランダムチェックにより、毎フレーム１回射撃のチャンス)
			vx = 3;
			vy = 3;
			break;

		// ボス：ビショップ
		case Const.C_ID_M_bishop:
			image = C_IMG_M_bishop;
			size = 64;
			hp_max = 10;
			atkPower = 1;
			armorClass = 0;
			shotKind = 0;	// マルチショット
			attackRate = 1;		// N/1000（ランダムチェックにより、毎フレーム１回射撃のチャンス)
			vx = 3;
			vy = 0;
			break;
		// ボス：クモ
		case Const.C_ID_M_spider:
			image = C_IMG_M_spider;
			size = 96;
			hp_max = 10;
			atkPower = 1;
			armorClass = 0;
			shotKind = 0;	// マルチショット
			attackRate = 1;		// N/1000（ランダムチェックにより、毎フレーム１回射撃のチャンス)
			vx = -1;
			vy = 8;
			break;
		// カニ
		case Const.C_ID_M_crab:
			image = C_IMG_M_crab;
			size = 96;
			hp_max = 12;
			atkPower = 2;
			armorClass = 0;
			// Shot kind 13 adds two extra shots slanted at vx −2 and +2; run() also handles kind
			// 23, which adds shots 40 px to either side.
			shotKind = 13;	// ３点バースト（広角）
			attackRate = 2;		// N/1000（ランダムチェックにより、毎フレーム１回射撃のチャンス)
			vx = 3;
			vy = 0;
			break;

		// ボス：ドラゴン
		case Const.C_ID_M_dragongreen:
			image = C_IMG_M_dragongreen;
			size = 128;
			hp_max = 10;
			atkPower = 5;
			armorClass = 0;
			shotKind = 0;	// マルチショット
			attackRate = 1;		// N/1000（ランダムチェックにより、毎フレーム１回射撃のチャンス)
			vx = 1;
			vy = 0;
			break;
		// ボス：ゴーレム
		case Const.C_ID_M_gorem:
			image = C_IMG_M_gorem;
			size = 96;
			hp_max = 10;
			atkPower = 1;
			armorClass = 0;
			shotKind = 0;	// マルチショット
			attackRate = 1;		// N/1000（ランダムチェックにより、毎フレーム１回射撃のチャンス)
			vx = 10;
			vy = 0;
			break;
		// ボス：小鬼
		case Const.C_ID_M_imp:
			image = C_IMG_M_imp;
			size = 32;
			hp_max = 10;
			atkPower = 1;
			armorClass = 0;
			shotKind = 0;	// マルチショット
			attackRate = 1;		// N/1000（ランダムチェックにより、毎フレーム１回射撃のチャンス)
			vx = 4;
			vy = 4;
			break;
		}
		// The template carries image, size, hp, attack, armor, shot kind, fire rate and base
		// velocity.
		return new CharaUnit(image, size, hp_max, atkPower, armorClass, shotKind, attackRate, vx, vy);
	}

	// ゲーム開始時の設定
	private void gameStart() {
		// Resets the round counter and builds a new hero, so stats from a previous run are
		// discarded when the title is tapped.
		this.roundCnt = 1;
		this.hero = new CharaUnit();
		this.hero.image = imgHero[5];
		// Bullets hit only units whose sikibet differs from their own; the hero and its swords
		// both use 0, so swords pass through the hero.
		this.hero.sikibet = 0;		// 弾は識別子 = 0:自弾　1:他
		this.hero.hp_max = PARA_MAX_HERO;		// 体力
		this.hero.atkPower = 1;
		this.hero.attackTime = 1;		// 連射
		this.hero.movSpeed = 1;
		this.hero.minX = 0;
		this.hero.minY = 0;
		this.hero.maxX = C_viewWidth;
		// The hero's box is the full play area above the button strip.
		this.hero.maxY = C_playFldBorder;
	}

	/**
	 * Rebuilds the unit and bullet lists for one stage and resets per-stage counters and messages;
	 * the hero keeps its stats but is refilled to full hp and placed at the bottom centre.
	 */
	private void setStage(int stageNo) {
		units.clear();
		tamas.clear();
		// Reset with the bullet list; otherwise swords cleared here would still count against
		// hero.attackTime.
		shotCnt = 0;
		// ステージ毎変数の初期化
		leaderDead = false;
		enemyCnt = 0;
		enemyCntBefore = 0;
		enemyCntNowDead = 0;
		enemyAtkRateUp = 0;
		enemyMovSpeedUp = 0;
		message1 = "";
		message2 = "";
		choiceMsg0 = "";
		choiceMsg1 = "";
		choiceMsg2 = "";
		choiceMsg3 = "";
		// heroの初期位置、体力、速度、方向
		hero.hp = hero.hp_max;	
		hero.px = 240;
		// Puts the hero's centre one unit size above the border; the frame's clamp then holds it
		// at maxY − size/2, half a size above the border.
		hero.py = C_playFldBorder - hero.size;

		// unitsはheroを最初のメンバーに設定
		units.add(hero);

		// ステージ数表示モード
		stageDsp = stageCnt;

		// Cases 1 and 2 are character making, 5 and 8 are pick screens, the rest are combat; a
		// combat case sets stageDsp to its displayed number.
		switch (stageNo) {
		// スペシャルステージ（武器の店）
		case 100:
			// ステージ数表示モードオフ
			stageDsp = 0;
			// 初期メッセージ
			message1 = "";
			message2 = "武器の店にようこそ。";
			choiceMsg0 = "どの武器にするかね？";
			choiceMsg1 = "１：選択肢１";
			choiceMsg2 = "２：選択肢２";
			choiceMsg3 = "３：選択肢３";
			// 選択肢（撃つと能力が変わる）
			units.add(new CharaUnit(4, imgTama[1], 1, 40 * 3, 150));
			units.add(new CharaUnit(5, imgTama[2], 1, 40 * 6, 150));
			units.add(new CharaUnit(11, imgTama[3], 1, 40 * 9, 150));
			break;

		// スペシャルステージ（仙人のほこら）
		case 101:
			// ステージ数表示モードオフ
			stageDsp = 0;
			// 初期メッセージ
			message1 = "";
			message2 = "仙人のほこら";
			choiceMsg0 = "望みをひとつ叶えて進ぜよう。";
			choiceMsg1 = "１：武器を強化する。";
			choiceMsg2 = "２：鎧を強化する。";
			choiceMsg3 = "３：技を磨く。";
			units.add(new CharaUnit(12, imgTama[1], 1, 40 * 3, 150));
			units.add(new CharaUnit(21, imgTama[2], 1, 40 * 6, 150));
			units.add(new CharaUnit(22, imgTama[3], 1, 40 * 9, 150));
			break;

		// キャラクターメイキング（冒険者の画像選択）
		case 1:
			stageDsp = 0;
			message1 = "";
			message2 = "キャラクターメイキング";
			choiceMsg0 = "冒険者のイメージを選べ（←→で移動してSHOT）";
			// Each target carries bonus code 90, which makes changeParas copy that target's image
			// onto the hero.
			units.add(new CharaUnit(90, imgHero[0], 1, 40, 150));
			units.add(new CharaUnit(90, imgHero[1], 1, 120, 150));
			units.add(new CharaUnit(90, imgHero[2], 1, 200, 150));
			units.add(new CharaUnit(90, imgHero[3], 1, 280, 150));
			units.add(new CharaUnit(90, imgHero[4], 1, 360, 150));
			units.add(new CharaUnit(90, imgHero[5], 1, 440, 150));
			break;

		// キャラクターメイキング（長所の選択）
		case 2:
			stageDsp = 0;
			message1 = "";
			message2 = "キャラクターメイキング";
			choiceMsg0 = "この冒険者の長所は？(選んだ番号のダイスをSHOT)";
			choiceMsg1 = "１：技術";
			choiceMsg2 = "２：体力";
			choiceMsg3 = "３：素早さ";
			units.add(new CharaUnit(3, imgNumber[1], 1, 120, 150));
			units.add(new CharaUnit(1, imgNumber[2], 1, 240, 150));
			units.add(new CharaUnit(4, imgNumber[3], 1, 360, 150));
			break;

		// ステージ１　ゴブリン５匹
		case 3:
			stageDsp = 1;
			message2 = "ゴブリンが現れた";
			// Each enemy is built from a monster template plus position and movement-bound
			// arguments.
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 40, 100, 0, 100, 270, 132, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 110, 100, 70, 100, 340, 132, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 180, 100, 140, 100, 410, 132, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 180, 170, 140, 170, 410, 202, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 250, 170, 210, 170, C_viewWidth, 202, false, false));
			break;

		// ステージ２　ゴブリン３匹、オーク３匹
		case 4:
			stageDsp = 2;
			message2 = "ゴブリンとオークが現れた";
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_orc), 0, 40, 100, 0, 100, 340, 132, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 110, 100, 70, 100, 410, 132, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_orc), 0, 180, 100, 140, 100, C_viewWidth, 132, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 40, 170, 0, 170, 340, 202, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_orc), 0, 110, 170, 70, 170, 410, 202, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 180, 170, 140, 170, C_viewWidth, 202, false, false));
			break;

		// 旅の商人
		case 5:
			stageDsp = 0;
			message1 = "";
			message2 = "旅の商人に出会った";
			choiceMsg0 = "「どの品物を買うかね？」";
			choiceMsg1 = "１：名匠の手による剣";
			choiceMsg2 = "２：丁寧に仕上げられた鎖帷子";
			choiceMsg3 = "３：疾風のブーツ";
			units.add(new CharaUnit(2, imgNumber[1], 1, 120, 150));
			units.add(new CharaUnit(5, imgNumber[2], 1, 240, 150));
			units.add(new CharaUnit(4, imgNumber[3], 1, 360, 150));
			break;

		// ステージ３　ゴブリン５匹、オーク４匹
		case 6:
			stageDsp = 3;
			message2 = "ゴブリンとオークが現れた";
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_orc), 0, 40, 100, 0, 100, 340, 132, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 110, 100, 70, 100, 410, 132, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_orc), 0, 180, 100, 140, 100, C_viewWidth, 132, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 250, 170, 0, 170, 340, 202, true, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_orc), 0, 320, 170, 70, 170, 410, 202, true, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 390, 170, 140, 170, C_viewWidth, 202, true, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 250, 240, 0, 240, 340, 272, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_orc), 0, 320, 240, 70, 240, 410, 272, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 390, 240, 140, 240, C_viewWidth, 272, false, false));
			break;

		// ステージ４　巨大ガニ（リーダー）
		case 7:
			stageDsp = 4;
			message2 = "巨大ガニを退治せよ";
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_crab), 1, 50, 150, 0, 100, C_viewWidth, 198, false, false));
			break;

		// レベルアップ
		case 8:
			stageDsp = 0;
			message1 = "";
			message2 = "レベルアップ！";
			choiceMsg0 = "どの能力を上げる？";
			choiceMsg1 = "１：技術";
			choiceMsg2 = "２：体力";
			choiceMsg3 = "３：素早さ";
			units.add(new CharaUnit(3, imgNumber[1], 1, 120, 150));
			units.add(new CharaUnit(1, imgNumber[2], 1, 240, 150));
			units.add(new CharaUnit(4, imgNumber[3], 1, 360, 150));
			break;

		// ステージ５　レプラコーン２匹
		case 9:
			stageDsp = 5;
			message2 = "レプラコーンをつかまえろ";
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_leprechaun), 0, 40, 100, 0, 100, C_viewWidth, 240, false, true));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_leprechaun), 0, 390, 240, 0, 240, C_viewWidth, 360, true, false));
			break;

		// ステージ６　勇者ゴブリン（リーダー）とオーク・ゴブリンの軍団
		case 10:
			stageDsp = 6;
			message2 = "ラストステージ！ リーダーを倒せば勝利";
			// Ids 100, 101 and 102 are the goblin hero, orc soldier and sniper orc templates.
			units.add(new CharaUnit(monsterMst.get(100), 1, 250, 100, 70, 100, 410, 132, false, false));
			units.add(new CharaUnit(monsterMst.get(102), 0, 40, 170, 0, 170, 130, 202, false, false));
			units.add(new CharaUnit(monsterMst.get(102), 0, 110, 170, 70, 170, 200, 202, false, false));
			units.add(new CharaUnit(monsterMst.get(101), 0, 180, 170, 140, 170, 270, 202, false, false));
			units.add(new CharaUnit(monsterMst.get(101), 0, 250, 170, 210, 170, 340, 202, false, false));
			units.add(new CharaUnit(monsterMst.get(102), 0, 320, 170, 280, 170, 410, 202, false, false));
			units.add(new CharaUnit(monsterMst.get(102), 0, 390, 170, 350, 170, C_viewWidth, 202, false, false));
			units.add(new CharaUnit(monsterMst.get(102), 0, 40, 240, 0, 240, 130, 272, false, false));
			units.add(new CharaUnit(monsterMst.get(102), 0, 110, 240, 70, 240, 200, 272, false, false));
			units.add(new CharaUnit(monsterMst.get(101), 0, 180, 240, 140, 240, 270, 272, false, false));
			units.add(new CharaUnit(monsterMst.get(101), 0, 250, 240, 210, 240, 340, 272, false, false));
			units.add(new CharaUnit(monsterMst.get(102), 0, 320, 240, 280, 240, 410, 272, false, false));
			units.add(new CharaUnit(monsterMst.get(102), 0, 390, 240, 350, 240, C_viewWidth, 272, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 40, 310, 0, 310, 130, 342, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 110, 310, 70, 310, 200, 342, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 180, 310, 140, 310, 270, 342, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 250, 310, 210, 310, 340, 342, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 320, 310, 280, 310, 410, 342, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 390, 310, 350, 310, C_viewWidth, 342, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 40, 380, 0, 380, 130, 412, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 110, 380, 70, 380, 200, 412, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 180, 380, 140, 380, 270, 412, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 250, 380, 210, 380, 340, 412, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 320, 380, 280, 380, 410, 412, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_goblin), 0, 390, 380, 350, 380, C_viewWidth, 412, false, false));
			break;

		// 存在しないステージはボス集合のデータとする。
		default:
			// Reached for any stageNo without its own case; it fields the boss templates.
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_bishop), 1, 50, 30, 0, 0, C_viewWidth, C_playFldBorder, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_imp), 0, 270, 100, 0, 100, C_viewWidth, 300, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_spider), 0, 120, 250, 30, 0, 170, C_playFldBorder, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_orc), 0, 140, 320, 0, 0, C_viewWidth, C_playFldBorder, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_gorem), 0, 150, 380, 0, 0, C_viewWidth, C_playFldBorder, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_dragongreen), 0, 210, 200, 0, 0, C_viewWidth, C_playFldBorder, false, false));
			units.add(new CharaUnit(monsterMst.get(Const.C_ID_M_crab), 0, 220, 330, 0, 0, C_viewWidth, C_playFldBorder, false, false));
			break;
		}

		// 敵の強さを通過ラウンド数で増やす。
		if (1 < this.roundCnt) {
			// From the second round on, every unit after the hero is strengthened, choice targets
			// included; round 2 raises a goblin's attack from 1 to 2.
			for (int i = IDX_1ST_ENEMY_UNIT; i < units.size(); i++) {
				// Attack grows by roundCnt − 1 but never past 6; an atkPower of 5 in round 3 gives
				// 5 + 2 = 7, so 6 is stored.
				if (units.get(i).atkPower + (this.roundCnt - 1) < PARA_MAX_ENEMY_POW) {
					// ※攻撃パワーの部分。
					// 攻撃力　＝　元攻撃力　＋　（通過ラウンド数　-１）
					units.get(i).atkPower = units.get(i).atkPower + (this.roundCnt - 1);
				} else {
					units.get(i).atkPower = PARA_MAX_ENEMY_POW;
				}
				// ※体力の部分。
				// 体力が１の敵だけは１ずつ増やし、それ以外は周回ごとに半分ずつ増やす。
				if (units.get(i).hp_max == 1) {
					// One-hp units gain exactly one hp per extra round: a goblin has 2 in round 2
					// and 3 in round 3.
					units.get(i).hp_max = units.get(i).hp_max + (this.roundCnt - 1);
				} else {
					// Others gain half their base per extra round using integer division: a crab
					// with 12 gets 12 + 12/2 = 18 in round 2, and 12 + 24/2 = 24 in round 3.
					units.get(i).hp_max = units.get(i).hp_max + ((this.roundCnt - 1) * units.get(i).hp_max) / 2;
				}
				// Refills hp to the new maximum so scaled units start at full health.
				units.get(i).hp = units.get(i).hp_max;
			}
		}
	}

	// 画面情報をもとに、冒険者の新パラメータをセット
	private void changeParas(CharaUnit unit) {
		// Applies the bonus code of a shot choice target to the hero. Codes 11, 12, 21 and 22
		// raise one stat by 2 and lower another by 1; codes 1 to 5 raise one stat by 1, or hp by
		// 2.
		switch (unit.lvUpBonus) {
		case 21:	// 防御力アップ２
			// Adds 2 but stops at 3: armor 2 becomes 3, not 4.
			if (this.hero.armorClass + 2 < PARA_MAX_HERO) {
				this.hero.armorClass = this.hero.armorClass + 2;
			} else {
				this.hero.armorClass = PARA_MAX_HERO;
			}
			// Speed is lowered only while above 1, so it never drops under 1 here.
			if (this.hero.movSpeed > 1) {
				this.hero.movSpeed = this.hero.movSpeed - 1;
			}
			break;
		case 22:	// 移動速度アップ２
			if (this.hero.movSpeed + 2 < PARA_MAX_HERO) {
				this.hero.movSpeed = this.hero.movSpeed + 2;
			} else {
				this.hero.movSpeed = PARA_MAX_HERO;
			}
			// Unlike the other trade-offs, armor is lowered by 1 on every pick with no lower
			// bound.
			this.hero.armorClass = this.hero.armorClass - 1;
			break;
		case 11:	// 攻撃力アップ２
			if (this.hero.atkPower + 2 < PARA_MAX_HERO) {
				this.hero.atkPower = this.hero.atkPower + 2;
			} else {
				this.hero.atkPower = PARA_MAX_HERO;
			}
			if (this.hero.attackTime > 1) {
				this.hero.attackTime = this.hero.attackTime - 1;
			}
			break;
		case 12:	// 連射アップ２
			if (this.hero.attackTime + 2 < PARA_MAX_HERO) {
				this.hero.attackTime = this.hero.attackTime + 2;
			} else {
				this.hero.attackTime = PARA_MAX_HERO;
			}
			if (this.hero.atkPower > 1) {
				this.hero.atkPower = this.hero.atkPower - 1;
			}
			break;
		case 5:	// 防御力アップ
			if (this.hero.armorClass < PARA_MAX_HERO) {
				this.hero.armorClass = this.hero.armorClass + 1;
			}
			break;
		case 1:	// hpアップ
			// Current hp rises together with the maximum, so the gain is usable at once.
			this.hero.hp_max = this.hero.hp_max + 2;
			this.hero.hp = this.hero.hp + 2;
			break;
		case 2:	// 攻撃力アップ
			if (this.hero.atkPower < PARA_MAX_HERO) {
				this.hero.atkPower = this.hero.atkPower + 1;
			}
			break;
		case 3:	// 連射アップ
			if (this.hero.attackTime < PARA_MAX_HERO) {
				this.hero.attackTime = this.hero.attackTime + 1;
			}
			break;
		case 4:	// 移動速度アップ
			if (this.hero.movSpeed < PARA_MAX_HERO) {
				this.hero.movSpeed = this.hero.movSpeed + 1;
			}
			break;
		case 90:	// 冒険者の画像変更
			// Takes the chosen target's bitmap, so the hero's new look is the image that was shot.
			this.hero.image = unit.image;
			break;

		default:
			break;
		}
	}

	// スレッド処理
	@Override
	public void run() {
		// Game loop on the thread started by surfaceCreated; it ends once surfaceDestroyed sets
		// `thread` to null.
		Paint paint = new Paint();
		// アンチエイリアス
		paint.setAntiAlias(true);
		// ループ回数
		int loopTimeCnt = 0;
		// While above zero, the stage-start message is hidden; it is set and counted down below.
		int flickerOffTimer = 0;

		while (thread != null) {
			// ループ回数
			loopTimeCnt++;
			// Keeps the counter small; the FPS refresh test uses loopTimeCnt % 30, and it also
			// fires when the counter wraps to 0.
			if (loopTimeCnt == 1000)
				loopTimeCnt = 0;

			Canvas canvas = holder.lockCanvas();
			// lockCanvas gives null while the surface is gone or not ready; that frame is skipped.
			if (canvas == null)
				continue;
			// Touches and keys change units, tamas and shotCnt on the UI thread, so a frame holds
			// the view as they do (onTouchEvent and onKeyDown are synchronized) until it is drawn.
			synchronized (this) {
				// 背景をクリア
				canvas.drawColor(Color.BLACK);
				// 画面拡大対応
				canvas.scale(scale, scale);

				// プレイボードを濃い灰色で塗りつぶす
				paint.setStrokeWidth(1);
				paint.setStyle(Style.FILL_AND_STROKE);
				paint.setColor(Color.DKGRAY);
				// Every frame redraws the whole play area, so nothing from the last frame stays on
				// screen.
				canvas.drawRect(0, 0, C_viewWidth, C_playFldBorder, paint);

				// シーン変更中（ADSR中）
				if (sceneNext > 0) {
					// Counts the scene-change pause down one frame at a time; the frame that
					// reaches 0 wipes both messages, removing the stage-start text when play
					// begins.
					sceneNext--;
					if (sceneNext == 0) {
						// メッセージクリア
						message1 = "";
						message2 = "";
					}
				}

				if (flickerOffTimer > 0)
					flickerOffTimer--;

				// Title screen: only text is drawn and no unit logic runs.
				if (scene == S_TITLE) {
					// タイトル描画
					paint.setStrokeWidth(1);
					paint.setStyle(Style.FILL_AND_STROKE);
					paint.setColor(Color.BLACK);
					canvas.drawRect(40, 90, C_viewWidth - 40, 240, paint);

					paint.setColor(Color.WHITE);
					paint.setStrokeWidth(1);
					paint.setStyle(Style.FILL);
					paint.setTextSize(48);
					// Centres text by subtracting its measured width from 480 and halving; text
					// 200 px wide starts at x 140.
					canvas.drawText(GAME_TITLE, (C_viewWidth - paint.measureText(GAME_TITLE)) / 2, 150, paint);
					paint.setTextSize(32);
					canvas.drawText(GAME_TITLE_SUB, (C_viewWidth - paint.measureText(GAME_TITLE_SUB)) / 2, 205, paint);
					// The start prompt appears only after the pause, matching the touch handler,
					// which ignores taps until sceneNext is 0.
					if (sceneNext > 0) {
						paint.setTextSize(24);
						canvas.drawText("準備中...", (C_viewWidth - paint.measureText("準備中...")) / 2, 330, paint);
					} else {
						paint.setTextSize(24);
						canvas.drawText(GAME_TITLE_MSG, (C_viewWidth - paint.measureText(GAME_TITLE_MSG)) / 2, 330, paint);
					}
					paint.setTextSize(16);
					canvas.drawText(COPYRIGHT, (C_viewWidth - paint.measureText(COPYRIGHT)) / 2, 500, paint);
				} else if (scene == S_PLAY || scene == S_STAGECLEAR || scene == S_GAMEOVER) {
					// 境界に線を引く
					paint.setStrokeWidth(1);
					// Units and bullets keep moving and colliding on the stage-clear and game-over
					// screens too; only the end-of-frame bookkeeping below is limited to play.
					paint.setStyle(Style.STROKE);
					paint.setColor(Color.BLACK);
					// Three lines form a trapezoid: a top edge at y 100 from x 80 to 400, with
					// sides running down to the screen corners at y 500.
					canvas.drawLine(C_viewWidth / 6, 100, C_viewWidth * 5 / 6, 100, paint);
					canvas.drawLine(C_viewWidth / 6, 100, 0, 500, paint);
					canvas.drawLine(C_viewWidth * 5 / 6, 100, C_viewWidth, 500, paint);
					// メイン処理
					for (int i = 0; i < units.size(); i++) {
						CharaUnit cu = units.get(i);
						// ADSR状態でない場合は処理を実行
						if (sceneNext == 0) {
							if (cu.gotDmgTimer > 0)
								cu.gotDmgTimer--;	// 被ダメージ時の画像変更表示タイマー
							// 壁反射
							if (((cu.px <= (cu.minX + cu.size / 2)) || (cu.maxX - cu.size / 2) <= cu.px) && i != IDX_HERO_UNIT) {
								cu.vx = -cu.vx;
							}
							if (((cu.py <= (cu.minY + cu.size / 2)) || (cu.maxY - cu.size / 2) <= cu.py) && i != IDX_HERO_UNIT) {
								cu.vy = -cu.vy;
							}
							// x,y座標を変更
							if (i != IDX_HERO_UNIT) {
								// Enemy step is velocity × enemy multiplier × speed factor,
								// rounded; vx 2 with multiplier 1.5 at factor 1 moves 3 px, and
								// multiplier 0 stops them.
								cu.px = cu.px + Math.round(cu.vx * enemyMovSpeedUp * gameSpeedRvRate);
								cu.py = cu.py + Math.round(cu.vy * enemyMovSpeedUp * gameSpeedRvRate);
							} else {
								// 主人公であれば操作による変化は別処理であるため、移動方向を変更しない。
								cu.px = cu.px + Math.round(cu.vx * gameSpeedRvRate);
								// The hero's velocity comes only from key or touch handlers,
								// scaled by the speed factor; vx 2 at factor 1.5 gives 3 px.
								cu.py = cu.py + Math.round(cu.vy * gameSpeedRvRate);
							}
							// めり込んだ時は戻す
							if (cu.px < cu.minX + (cu.size / 2))
								cu.px = cu.minX + (cu.size / 2);
							// These four checks pull any centre that overshot back to the bound
							// minus half a size, so a bounced unit cannot leave its box.
							if ((cu.maxX - cu.size / 2) < cu.px)
								cu.px = cu.maxX - cu.size / 2;
							if (cu.py < cu.minY + (cu.size / 2))
								cu.py = cu.minY + (cu.size / 2);
							if ((cu.maxY - cu.size / 2) < cu.py)
								cu.py = cu.maxY - cu.size / 2;
							// 射撃（生きているモンスターのみ）
							if (i >= IDX_1ST_ENEMY_UNIT && cu.hp > 0) {
								// 主人公が横方向に近いときは射撃確率アップ
								if (
									(Math.abs(this.hero.px - cu.px) < 24 && MyUtil.dice(1, 1000) <= (cu.attackRate * gameSpeedRvRate * enemyAtkRateUp * 3))
									|| MyUtil.dice(1, 1000) <= (cu.attackRate * gameSpeedRvRate * enemyAtkRateUp)) 
								{
									// ☆発射
									tamaTmp = new CharaUnit(
											1,		// 弾は識別子 = 0:自弾　1:他
											imgTama[cu.atkPower],		// 元々の敵の攻撃力で、弾の色・濃さが変わる
											cu.atkPower,			// 攻撃力　モンスターの攻撃力と一致
											1,
											cu.px, cu.py, 
											0, SHOT_SPEED_PER_FRAME_ENEMY,			// x,y座標（表示の中心位置）、x,y軸方向速度（px/フレーム）
											0, 0, C_viewWidth, C_playFldBorder);	// ミニマムX,Y（これ以下でなくなる）、マックスX,Y（これを超えると画面外）
									// Every enemy shot starts at the shooter's centre and falls at
									// 7 px per frame, times the speed factor; its image and damage
									// both come from the shooter's attack power.
									tamas.add(tamaTmp);
									// 3点バースト（広角）
									if (cu.shotKind == 13) {
										// Kind 13 adds two shots with vx −2 and +2 beside the
										// straight one, making a fan of three.
										tamaTmp = new CharaUnit(1, imgTama[cu.atkPower], 
												cu.atkPower, 1,
												cu.px, cu.py, 
												-2, SHOT_SPEED_PER_FRAME_ENEMY,			// x,y座標（表示の中心位置）、x,y軸方向速度（px/フレーム）
												0, 0, C_viewWidth, C_playFldBorder);	// ミニマムX,Y（これ以下でなくなる）、マックスX,Y（これを超えると画面外）
										tamas.add(tamaTmp);
										tamaTmp = new CharaUnit(1, imgTama[cu.atkPower], 
												cu.atkPower, 1,
												cu.px, cu.py, 
												2, SHOT_SPEED_PER_FRAME_ENEMY,			// x,y座標（表示の中心位置）、x,y軸方向速度（px/フレーム）
												0, 0, C_viewWidth, C_playFldBorder);	// ミニマムX,Y（これ以下でなくなる）、マックスX,Y（これを超えると画面外）
										tamas.add(tamaTmp);
									}
									// 3点バースト（横並び用）
									if (cu.shotKind == 23) {
										// 左
										tamaTmp = new CharaUnit(1, imgTama[cu.atkPower], 
												cu.atkPower, 1,
												cu.px - 40, cu.py, 
												0, SHOT_SPEED_PER_FRAME_ENEMY,			// x,y座標（表示の中心位置）、x,y軸方向速度（px/フレーム）
												0, 0, C_viewWidth, C_playFldBorder);	// ミニマムX,Y（これ以下でなくなる）、マックスX,Y（これを超えると画面外）
										// Kind 23 adds two straight shots starting 40 px left and
										// right of the shooter, making a row of three.
										tamas.add(tamaTmp);
										// 右
										tamaTmp = new CharaUnit(1, imgTama[cu.atkPower], 
												cu.atkPower, 1,
												cu.px + 40, cu.py, 
												0, SHOT_SPEED_PER_FRAME_ENEMY,			// x,y座標（表示の中心位置）、x,y軸方向速度（px/フレーム）
												0, 0, C_viewWidth, C_playFldBorder);	// ミニマムX,Y（これ以下でなくなる）、マックスX,Y（これを超えると画面外）
										tamas.add(tamaTmp);
									}
								}
							}
							// 敵との衝突判定
							if (!hero.equals(cu) && cu.hp > 0 && (Math.abs(hero.px - cu.px) < 50) && (Math.abs(hero.py - cu.py) < 50)) {
								// 攻撃ダメージ = 攻撃力 - 相手の防御力
								int damageTmp = hero.atkPower - cu.armorClass;
								// 最小でも１はダメージを与える（どんなに攻撃力が低くても）
								if (damageTmp < 1)
									damageTmp = 1;
								// Body contact within 50 px on both axes damages both sides on
								// every frame of overlap: the enemy takes hero attack minus its
								// armor, at least 1.
								cu.hp = cu.hp - damageTmp;
								// Flash timer in frames, divided by the speed factor so it lasts
								// about the same time: 20 frames at factor 1, 10 at factor 2.
								cu.gotDmgTimer = (int) (20 / gameSpeedRvRate);		// 被ダメージ時の画像変更表示タイマー
								// hp＜1の場合、死亡処理
								if (cu.hp < 1) {
									cu.hp = 0;		// HP
									cu.vx = 0;		// x軸方向速度（px/フレーム）
									cu.vy = 0;		// y軸方向速度（px/フレーム）
									// Killing a leader sets a longer flash and flags the stage so
									// bookkeeping kills the rest.
									if (cu.leaderFlg == 1) {
										leaderDead = true;
										cu.gotDmgTimer = (int) (90 / gameSpeedRvRate);		// 被ダメージ時の画像変更表示タイマー
									}
								}
								// 攻撃ダメージ = 攻撃力 - 相手の防御力
								damageTmp = cu.atkPower - hero.armorClass;
								// 最小でも１はダメージを与える（どんなに攻撃力が低くても）
								if (damageTmp < 1)
									damageTmp = 1;
								// The hero takes the enemy's attack minus hero armor, at least 1,
								// so armor 3 still takes 1 from an attack-2 goblin.
								hero.hp = hero.hp - damageTmp;
								hero.gotDmgTimer = (int) (90 / gameSpeedRvRate);		// 被ダメージ時の画像変更表示タイマー
								// hp＜1の場合、死亡処理
								if (hero.hp < 1) {
									hero.hp = 0;		// HP
									hero.vx = 0;		// x軸方向速度（px/フレーム）
									hero.vy = 0;		// y軸方向速度（px/フレーム）
								}
							}
						}

						// hpが１以上か、被ダメージ表示中の場合は画像を表示
						if (cu.hp >= 1 || cu.gotDmgTimer != 0) {
							// Dead units stay visible while their flash timer runs; the stage does
							// not clear until these timers reach zero.
							Bitmap dispImgTmp = cu.image;
							// 被ダメージ時は画像変更表示
							if (cu.gotDmgTimer > 0) {
								// On even timer values the damage image replaces the unit, so it
								// blinks every other frame.
								if (cu.gotDmgTimer % 2 == 0) {
									// 点滅表示
									dispImgTmp = damageImage;
								}
							}
							// 中心画像表示位置から、BOX描画
							Rect rctsrc = new Rect(0, 0, dispImgTmp.getWidth(), dispImgTmp.getHeight());
							// px and py are the centre; the bitmap is stretched into a square of
							// side size around it.
							Rect rctdst = new Rect(cu.px - cu.size / 2, cu.py - cu.size / 2, cu.px + cu.size / 2, cu.py + cu.size / 2);
							canvas.drawBitmap(dispImgTmp, rctsrc, rctdst, null);
						}
					}
					// 弾
					for (int i = 0; i < tamas.size(); i++) {
						// A bullet's hp is the number of hits it has left; at 0 it is no longer
						// drawn or tested, but it stays in tamas.
						CharaUnit tama = tamas.get(i);
						// ADSR状態でない場合は処理を実行
						if (sceneNext == 0) {
							// 壁ターゲットヒットで弾数減少
							if (tama.hp > 0
									&& (tama.px <= (tama.minX + tama.size / 2) || (tama.maxX - tama.size / 2) <= tama.px)) {
								// Touching the left or right edge kills the bullet; a hero sword
								// also frees a slot in shotCnt.
								tama.hp = 0;
								if (tama.sikibet == 0)
									shotCnt--;
							}
							// 壁ターゲットヒットで弾数減少
							if (tama.hp > 0
									&& (tama.py <= (tama.minY + tama.size / 2) || (tama.maxY - tama.size / 2) <= tama.py)) {
								tama.hp = 0;
								if (tama.sikibet == 0)
									shotCnt--;
							}
							// x,y座標を変更
							tama.px = tama.px + Math.round(tama.vx * gameSpeedRvRate);
							tama.py = tama.py + Math.round(tama.vy * gameSpeedRvRate);
							// 相手ユニットへのヒット判定（中心座標に弾があるかをチェック）（hpＯＫ、識別子が違う場合が対象）
							for (int j = 0; j < units.size(); j++) {
								// Each bullet checks every unit, hero included; the sikibet test
								// keeps swords off the hero, and tama.hp != 0 stops a spent bullet
								// from hitting again.
								CharaUnit cu = units.get(j);
								// hp＞０で、かつ、弾識別子がユニットの識別子と異なる場合は処理を実行
								if (tama.hp != 0 && cu.hp != 0
										&& tama.sikibet != cu.sikibet
										&& (Math.abs(tama.px - cu.px) < cu.size / 2 - NON_HIT_MARGIN) 
										&& (Math.abs(tama.py - cu.py) < cu.size / 2 - 8)) {
									// 攻撃ダメージ = 攻撃力 - 相手の防御力
									int damageTmp = tama.atkPower - cu.armorClass;
									// 最小でも１はダメージを与える（どんなに攻撃力が低くても）
									if (damageTmp < 1)
										damageTmp = 1;
									// Same damage rule as contact: bullet attack minus target
									// armor, at least 1.
									cu.hp = cu.hp - damageTmp;
									cu.gotDmgTimer = (int) (20 / gameSpeedRvRate);		// 被ダメージ時の画像変更表示タイマー
									// hp＜1の場合、死亡処理
									if (cu.hp <= 0) {
										cu.hp = 0;		// HP
										cu.vx = 0;		// x軸方向速度（px/フレーム）
										cu.vy = 0;		// y軸方向速度（px/フレーム）
										if (cu.leaderFlg == 1) {
											leaderDead = true;
											cu.gotDmgTimer = (int) (90 / gameSpeedRvRate);		// 被ダメージ時の画像変更表示タイマー
										} else {
											if (j == IDX_HERO_UNIT) {
												cu.gotDmgTimer = (int) (90 / gameSpeedRvRate);		// 被ダメージ時の画像変更表示タイマー
											} else {
												// Ordinary enemies blink for 40 frames on death, the
												// hero and leaders for 90, each divided by the speed
												// factor.
												cu.gotDmgTimer = (int) (40 / gameSpeedRvRate);		// 被ダメージ時の画像変更表示タイマー
											}
										}
										// 選択肢ユニットならパラメータ変更
										if (cu.lvUpBonus != 0) {
											// Only units with a nonzero bonus code are choice
											// targets; their death applies the bonus once, since a
											// dead unit cannot be hit again.
											changeParas(cu);
										}
									}
									// 貫通弾処理（hit数を１ずつ減らして、１から０になったときにオブジェクトを消す）
									tama.hp--;
									// A sword that uses its last hit on a unit frees its slot,
									// like one that reaches an edge.
									if (tama.hp == 0 && tama.sikibet == 0) {
										shotCnt--;
									}
								}
							}
						}

						// hpが１以上の場合は処理を実行
						if (tama.hp >= 1) {
							// 弾画像表示（中心位置から表示）
							Rect rctsrc = new Rect(0, 0, tama.image.getWidth(), tama.image.getHeight());
							// Bullets are drawn centred on px and py, like units.
							Rect rctdst = new Rect(tama.px - tama.size / 2, tama.py - tama.size / 2, tama.px + tama.size / 2, tama.py + tama.size / 2);
							canvas.drawBitmap(tama.image, rctsrc, rctdst, null);
						}
					}

					// メイン処理終了後、次シーンへの処理
					if (scene == S_PLAY && sceneNext == 0) {
						// ゲームオーバー処理
						if (hero.hp < 1)
							scene = S_GAMEOVER;
						// リーダーが倒れた場合は敵も消す。
						if (leaderDead == true) {
							// Sets every non-hero unit's hp to 0 at once; their flash timers are
							// not set, so they vanish without blinking.
							for (int i = IDX_1ST_ENEMY_UNIT; i < units.size(); i++) {
								units.get(i).hp = 0;
							}
							leaderDead = false;
						}

						// Records the last living enemy's index, used below when only one is left.
						int lastMonsIdx = IDX_HERO_UNIT;
						// The previous count is kept so the widening below happens only in the
						// pass where the count drops.
						enemyCntBefore = enemyCnt;
						enemyCnt = 0;
						enemyCntNowDead = 0;
						for (int i = IDX_1ST_ENEMY_UNIT; i < units.size(); i++) {
							CharaUnit cu = units.get(i);
							if (cu.hp > 0) {
								lastMonsIdx = i;
								enemyCnt++;
							} else {
								if (cu.gotDmgTimer > 0)
									enemyCntNowDead++;	// 死亡かつ、タイマーが残っている場合は累計
							}
						}
						// 敵が全滅したら弾を消す。
						if (enemyCnt == 0) {
							// Once no enemy is alive, all bullets are removed, enemy shots
							// included, and the shot count resets.
							tamas.clear();
							shotCnt = 0;
							// Clearing waits until every dying enemy has finished blinking, so the
							// last death animation plays out.
							if (enemyCntNowDead == 0) {
								scene = S_STAGECLEAR;
								// FPSに応じてゲーム速度を再計算する。
								nowFPS = fpsM.getFps();
								// Recomputed without the cap of 4 applied on the title tap; at 20
								// FPS this gives 1.5.
								gameSpeedRvRate = FRAME_PER_SECOND / nowFPS;
							}
						} else if (enemyCnt == 1) {
							// 敵の強さを変える。
							enemyAtkRateUp = 4;
							// A lone survivor fires 4 times as often and moves twice as fast; two
							// survivors get 2 and 1.5.
							enemyMovSpeedUp = 2;
							// 敵が減って残り１体になった場合は横方向の移動範囲を画面全体に広げる。
							if (enemyCntBefore > enemyCnt)
							{
								// Lets the last enemy roam the whole width; the vertical bounds
								// stay as set.
								units.get(lastMonsIdx).minX = 0;
								units.get(lastMonsIdx).maxX = C_viewWidth;
							}
						} else if (enemyCnt == 2) {
							// 敵の強さを変える。
							enemyAtkRateUp = 2;
							enemyMovSpeedUp = 1.5f;
						} else if (3 <= enemyCnt && enemyCnt <= 9) {
							// 敵の強さを変える。
							enemyAtkRateUp = 1;
							enemyMovSpeedUp = 1;
						} else if (10 <= enemyCnt && enemyCnt <= 19) {
							// 敵の強さを変える。
							enemyAtkRateUp = 0.7f;
							// Crowds of 10 to 19 are slowed to 0.7 for both fire rate and
							// movement, and 20 or more to 0.3 and 0.5.
							enemyMovSpeedUp = 0.7f;
						} else {
							// 敵の強さを変える。
							enemyAtkRateUp = 0.3f;
							enemyMovSpeedUp = 0.5f;
						}
					}
				}

				// Runs every frame on the clear screen, rewriting its messages and blanking the
				// choice lines.
				if (scene == S_STAGECLEAR) {
					// stageCntが10で終了にする。
					choiceMsg0 = "";
					choiceMsg1 = "";
					choiceMsg2 = "";
					choiceMsg3 = "";
					// 終了
					if (stageCnt == C_STAGE_LAST) {
						// Shown after clearing stage 10; the next tap then loops to stage 3 in a
						// new round.
						message1 = "ゲームクリア！";
						message2 = "君は冒険者としての名声を手に入れた。";
					} else {
						// ステージ表示が有の場合は、ステージクリアとして表示
						if (stageDsp != 0)
							message1 = "ステージ " + stageDsp + " クリア！";
						else
							message1 = "";
						// ステージクリア時
						if (stageCnt == C_CHARA_MAKE_END) {
							// After the second character-making screen the clear text invites the
							// player to begin; other stages show a plain next prompt.
							message2 = "[さあ、冒険の旅に出かけよう]";
						} else {
							message2 = "［次へすすむ］";
						}
					}
				} else if (scene == S_GAMEOVER) {
					message1 = "ゲームオーバー";
					message2 = "君の冒険はここで終わった・・・。";
				}

				// Messages, choice lines and hero stats are drawn on every scene except the title.
				if (scene != S_TITLE) {
					// 文字色設定
					paint.setColor(Color.WHITE);
					paint.setStrokeWidth(1);
					paint.setStyle(Style.FILL);
					// メッセージが表示中の状態でない場合のみ表示
					if (scene == S_PLAY && sceneNext > (int) (sceneNextStart * 0.1) 
							&& sceneNext % (int) (sceneNextStart * 0.2) == 0) {
						// At the default length of 150 frames this fires when sceneNext is 150,
						// 120, 90, 60 or 30, all above 15, and hides the message for 7 frames each
						// time, which makes it blink.
						flickerOffTimer = (int) (sceneNextStart * 0.05);		// 明滅時間
						if (flickerOffTimer < 1)
							flickerOffTimer = 1;
					} else if (sceneNext == 0 || flickerOffTimer == 0) {
						// The message is drawn outside the pause, or during the pause while the
						// hide timer is 0.
						paint.setTextSize(32);
						canvas.drawText(message1, (C_viewWidth - paint.measureText(message1)) / 2, 250, paint);
						paint.setTextSize(24);
						canvas.drawText(message2, (C_viewWidth - paint.measureText(message2)) / 2, 290, paint);
					} // シーンによって、選択肢の表示
					paint.setTextSize(20);
					// Choice lines are drawn even when empty; setStage and the clear screen set
					// them to "".
					canvas.drawText(choiceMsg0, 10, 330, paint);
					canvas.drawText(choiceMsg1, 10, 360, paint);
					canvas.drawText(choiceMsg2, 10, 390, paint);
					canvas.drawText(choiceMsg3, 10, 420, paint);
					// コマンド
					String status = "攻撃：" + hero.atkPower + "　連射：" + hero.attackTime + "　移動：" + hero.movSpeed + "　防御：" + hero.armorClass + "　";
					paint.setTextSize(16);
					// Top-left header showing hero attack, rapid fire, speed and armor, then hp
					// below it.
					canvas.drawText(status, 10, 25, paint);
					// hp
					status = "ＨＰ：" + hero.hp + " ／ " + hero.hp_max;
					paint.setTextSize(24);
					canvas.drawText(status, 5, 50, paint);
				}

				// 操作ボタン枠作成
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(1);
				paint.setStyle(Style.FILL_AND_STROKE);
				paint.setColor(Color.LTGRAY);
				// Fills the button strip from y 650 to 762, then draws each button filled and
				// outlined.
				canvas.drawRect(0, C_playFldBorder, C_viewWidth, C_viewHeight, paint);
				paint.setStrokeWidth(C_BTN_MARGIN);
				paint.setStyle(Style.FILL);
				paint.setColor(Color.BLACK);
				canvas.drawRoundRect(C_RCT_BTN_LEFT, 20, 20, paint);
				canvas.drawRoundRect(C_RCT_BTN_RIGHT, 20, 20, paint);
				canvas.drawRoundRect(C_RCT_BTN_SHOT, 20f, 20f, paint);
				paint.setStyle(Style.STROKE);
				paint.setColor(Color.DKGRAY);
				canvas.drawRoundRect(C_RCT_BTN_LEFT, 20, 20, paint);
				canvas.drawRoundRect(C_RCT_BTN_RIGHT, 20, 20, paint);
				canvas.drawRoundRect(C_RCT_BTN_SHOT, 20f, 20f, paint);

				// 操作ボタン文字列
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(1);
				paint.setStyle(Style.STROKE);
				paint.setTextSize(50);
				String strTmp = "←";
				// Glyphs are centred in each hit area, not the drawn rect; the baseline is the
				// area top + 56 + one third of the text size.
				canvas.drawText(strTmp, (C_BTN_LEFT_MAX_X - C_BTN_LEFT_MIN_X - paint.measureText(strTmp)) / 2 + C_BTN_LEFT_MIN_X, C_BTN_LEFT_MIN_Y + 56 + paint.getTextSize() / 3, paint);
				strTmp = "→";
				canvas.drawText(strTmp, (C_BTN_RIGHT_MAX_X - C_BTN_RIGHT_MIN_X - paint.measureText(strTmp)) / 2 + C_BTN_RIGHT_MIN_X, C_BTN_RIGHT_MIN_Y + 56 + paint.getTextSize() / 3, paint);
				paint.setTextSize(36);
				strTmp = "SHOT";
				canvas.drawText(strTmp, (C_BTN_SHOT_MAX_X - C_BTN_SHOT_MIN_X - paint.measureText(strTmp)) / 2 + C_BTN_SHOT_MIN_X, C_BTN_SHOT_MIN_Y + 56 + paint.getTextSize() / 3, paint);

				// FPS描画
				if (loopTimeCnt % FRAME_PER_SECOND == 0) {
					// Refreshes the sample roughly once a second at the target rate; the readout
					// keeps one decimal, so 29.87 shows as 29.8.
					nowFPS = fpsM.getFps();
				}
				paint.setColor(Color.BLUE);
				paint.setStyle(Style.FILL);
				paint.setTextSize(20);
				canvas.drawText("テスト表示：FPS =" + (int) (nowFPS * 10) / 10f, 260, 50, paint);

				// Posts the frame while still holding the lock, so input cannot change the lists
				// between drawing and posting.
				holder.unlockCanvasAndPost(canvas);

				// 弾バッファが溢れたら古い弾から削除
				if (tamas.size() > SHOT_BUFFER_MAX) {
					// The loop runs for i from 0 to 900, removing the 901 oldest bullets, which
					// leaves 100 or more.
					for (int i = 0; i <= SHOT_BUFFER_CLR; i++) {
						tamas.remove(0);
					}
				}
			}
			
			try {
				// Sleeps outside the lock for the nanoseconds FPSManager returns, which lets input
				// handlers take the view between frames.
				TimeUnit.NANOSECONDS.sleep(fpsM.state());
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		float scale_strx = (width) / (float) C_viewWidth;
		float scale_stry = (height) / (float) C_viewHeight;
		// Picks the smaller fit so the whole 480×762 field shows: 1080×1920 gives width-based
		// 2.25, while landscape 1280×720 gives height-based 720/762.
		scale = width * C_viewHeight <= height * C_viewWidth ? scale_strx : scale_stry;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new thread is started on every surface creation; surfaceDestroyed has ended the one
		// before.
		thread = new Thread(this);
		// run() loops while `thread` is non-null, so setting the field before start keeps the new
		// loop from exiting at once.
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// run() tests this field once per loop, so clearing it ends the loop after its current
		// frame rather than immediately. Waiting for that keeps the surface until the loop has
		// left it, and keeps a quick new surface from finding this loop still running.
		Thread running = thread;
		thread = null;
		try {
			running.join();
		} catch (InterruptedException e) {
		}
	}

	// キーイベント（タッチイベントは単に移動フラグ、shotフラグをONにするだけなので、このメソッドに統合。）
	@Override
	public synchronized boolean onKeyDown(int keyCode, KeyEvent event) {
		// During the scene-change pause every key is consumed without effect.
		if (sceneNext > 0) {
			return true;
		} else if (hero != null && hero.hp > 0) {
			// Step is movSpeed + 1 px per frame before the speed factor: speed 1 moves 2 px, the
			// cap of 3 moves 4 px.
			int mvPxTmp = MOVE_PER_FRAME_HERO * (hero.movSpeed + 1);

			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				hero.vx = -mvPxTmp; // プレイヤー移動量
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				hero.vx = mvPxTmp;
				break;

				
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
				break;

			default:
				// 最大弾数に満たないときは、発射。
				if (!shotFlg && shotCnt < hero.attackTime) {
					// Any other key fires one sword, but only once per press and only while fewer
					// than attackTime swords are alive.
					shotFlg = true;
					shotCnt++;		// 射撃フラグ
					// 射撃
					tamaTmp = new CharaUnit(
							0, imgSword, 
							hero.atkPower, 1,
							hero.px, hero.py, 
							0, -SHOT_SPEED_PER_FRAME_HERO, 
							0, 0, C_viewWidth, C_playFldBorder);
					// The sword starts at the hero's centre, rises at 10 px per frame, and deals
					// hero.atkPower.
					tamas.add(tamaTmp);
					break;
				}
				break;
			}
		}
		
		// Touch input calls this with a null event, and that null is passed on here.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent e) {
		// Releasing a direction key stops the hero on that axis; releasing any key other than 0 or
		// 9 re-arms shooting.
		switch (keyCode) {

		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (hero != null)
				hero.vx = 0;
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (hero != null)
				hero.vx = 0;
			break;

		case KeyEvent.KEYCODE_DPAD_UP:
			if (hero != null)
				hero.vy = 0;
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (hero != null)
				hero.vy = 0;
			break;

		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_9:
			break;

		default:
			shotFlg = false;
			break;
		}
		return super.onKeyUp(keyCode, e);
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		// Consumes touches during the scene-change pause, matching onKeyDown.
		if (sceneNext > 0)
			return true;
		int tchBtn = C_BTN_OTHER;
		int action = event.getAction();
		// For pointer down and up this is the index of the pointer that changed; for other actions
		// the bits are 0, so only the first pointer is read.
		int index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		// Divides by `scale` to turn surface pixels into design coordinates before the hit test.
		tchBtn = chkTouchPos((int) (event.getX(index) / scale), (int) (event.getY(index) / scale));

		switch (action & MotionEvent.ACTION_MASK) {
		// タッチ押し
		case MotionEvent.ACTION_DOWN:
			// Any tap on the title starts a game, wherever it lands.
			if (scene == S_TITLE) {
				// 処理速度に応じて遅延量を変える。
				nowFPS = fpsM.getFps();
				// Sets the speed factor from measured FPS, capped at 4; the pause then runs 150 /
				// factor frames, 150 at 30 FPS and 37 at the cap.
				gameSpeedRvRate = FRAME_PER_SECOND / nowFPS;
				if (gameSpeedRvRate > 4)
					gameSpeedRvRate = 4;
				// シーン切替の待ち時間
				sceneNextStart = (int) (FRAME_PER_SECOND * 5 / gameSpeedRvRate);
				// シーン遷移待ち時間設定
				sceneNext = sceneNextStart;
				// プレイヤー初期化、敵設定
				gameStart();
				// Stage 1 shows no stage number, so the pause is skipped and character making
				// starts at once.
				stageCnt = C_STAGE_FIRST;
				setStage(stageCnt);
				
				// ステージ表示が有の場合は、ステージ開始として表示
				if (stageDsp != 0)
					message1 = "ステージ" + stageDsp + " スタート！";
				else
					sceneNext = 0;
				// シーン変更
				scene = S_PLAY;
			} else if (scene == S_STAGECLEAR && tchBtn == C_BTN_MAIN_SCREEN) {
				// シーン切替の待ち時間
				sceneNextStart = (int) (FRAME_PER_SECOND * 5 / gameSpeedRvRate);
				// シーン遷移待ち時間設定
				sceneNext = sceneNextStart;
				// Advances from stage clear only on a tap above the button strip.
				if (stageCnt != C_STAGE_LAST) {		
					// 通常ステージ
					stageCnt = stageCnt + 1;
				} else {
					// 最終ステージの後はループ先のステージに戻り、周回数を増やす
					stageCnt = C_STAGE_LOOP_TO;
					// After the last stage play resumes at stage 3 with roundCnt one higher, so
					// setStage strengthens the enemies.
					this.roundCnt = this.roundCnt + 1;
				}
				setStage(stageCnt);
				// ステージ表示が有の場合は、ステージ開始として表示
				if (stageDsp != 0)
					message1 = "ステージ" + stageDsp + " スタート！";
				else
					sceneNext = 0;
				// シーン変更
				scene = S_PLAY;
			} else if (scene == S_GAMEOVER && tchBtn == C_BTN_MAIN_SCREEN) {
				// シーン切替の待ち時間
				sceneNextStart = (int) (FRAME_PER_SECOND * 5 / 2 / gameSpeedRvRate);
				// シーン遷移待ち時間設定
				sceneNext = sceneNextStart;
				// シーン変更
				scene = S_TITLE;
			}
			// 続けて通常の移動処理を行う
		case MotionEvent.ACTION_POINTER_DOWN:
			// 通常の移動処理処理
			if (tchBtn == C_BTN_LEFT) {
				// Touch buttons reuse the key handler, so movement and firing rules are shared.
				this.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			} else if (tchBtn == C_BTN_RIGHT) {
				this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			} else if (tchBtn == C_BTN_SHOT) {
				this.onKeyDown(KeyEvent.KEYCODE_Z, null);
				// Resets the latch right after firing, so each tap shoots while the sword limit
				// allows.
				shotFlg = false;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// Moving a finger onto a direction button starts or reverses movement; moving onto
			// SHOT does not fire.
			if (tchBtn == C_BTN_LEFT) {
				this.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			} else if (tchBtn == C_BTN_RIGHT) {
				this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			}
			break;

		// タッチ終了
		case MotionEvent.ACTION_POINTER_UP:
		// Lifting a finger stops the hero unless it was lifted on the SHOT button, so holding a
		// direction while tapping SHOT keeps moving.
		case MotionEvent.ACTION_UP:
			// shotボタンは押しっぱなしでもOKとし、他ボタン押しのみnoに指定
			if (tchBtn != C_BTN_SHOT && hero != null)
				hero.vx = 0;
			break;

		default:
			break;
		}

		return true;
	}

	// 画面のタッチ位置の判定
	private int chkTouchPos(int touchPosX, int touchPosY) {
		// 左ボタン
		if (C_BTN_LEFT_MIN_X < touchPosX && touchPosX < C_BTN_LEFT_MAX_X && C_BTN_LEFT_MIN_Y < touchPosY && touchPosY < C_BTN_LEFT_MAX_Y)
			return C_BTN_LEFT;
		// 右ボタン 
		if (C_BTN_RIGHT_MIN_X < touchPosX && touchPosX < C_BTN_RIGHT_MAX_X && C_BTN_RIGHT_MIN_Y < touchPosY && touchPosY < C_BTN_RIGHT_MAX_Y)
			return C_BTN_RIGHT;
		// Shotボタン
		if (C_BTN_SHOT_MIN_X < touchPosX && touchPosX < C_BTN_SHOT_MAX_X && C_BTN_SHOT_MIN_Y < touchPosY && touchPosY < C_BTN_SHOT_MAX_Y)
			return C_BTN_SHOT;
		// 全画面
		if (C_BTN_MAIN_MIN_X < touchPosX && touchPosX < C_BTN_MAIN_MAX_X && C_BTN_MAIN_MIN_Y < touchPosY && touchPosY < C_BTN_MAIN_MAX_Y)
			return C_BTN_MAIN_SCREEN;
		// Tests are strict, so edges such as x 140 fall in no button; the gap from x 280 to 330,
		// the strip from y 550 to 650 and anything outside give C_BTN_OTHER.
		return C_BTN_OTHER;
	}

	/**
	 * Builds and shows an alert with the given title and text and one OK button that has no
	 * listener.
	 */
	private static void showDialog(Context context, String title, String text) {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle(title);
		ad.setMessage(text);
		ad.setPositiveButton("OK", null);
		ad.show();
	}
}
