package melralin.shooting;

import android.graphics.Bitmap;

/**
 * One game piece. Every field is public and the copy constructor copies each one, so a new
 * field must be added there too.
 */
public class CharaUnit {
	public Bitmap image = null;
	/** キャラ画像の辺サイズ */
	public int size = 64;

	/** HPの最大値 */
	public int hp_max = 1;
	/** 現在のHP */
	public int hp = hp_max;

	/** 攻撃力 */
	public int atkPower = 1;
	/** 攻撃時間 */
	public int attackTime = 1;
	/** 移動速度 */
	public int movSpeed = 1;

	/** 防御力 */
	public int armorClass = 0;
	/** 射撃駒の場合のみ、他の駒と区別するための識別情報をセットする。 */
	public int shotKind = 0;
	/** 速度(x軸方向) */
	public int vx = 0;
	/** 速度(y軸方向) */
	public int vy = 0;
	/** 位置(x軸方向、左が0) */
	public int px = 0;
	/** 位置(y軸方向、上が0) */
	public int py = 0;
	/** 移動可能範囲 */
	public int minX = 0, minY = 0, maxX = 0, maxY = 0;
	/** 識別情報
	 * <pre>0:射撃駒
	 * 1:味方の通常駒
	 * 2:敵の通常駒</pre>
	 * */
	public int sikibet = 1;
	/** 攻撃速度
	 * <pre>        0:攻撃しない</pre>
	 * */
	public int attackRate = 5;
	/** リーダーフラグ。<br>1ならば、リーダーである。
	 * 0は特に意味がない。-1はリーダーだが、死亡状態。 */
	public int leaderFlg = 0;
	/** 攻撃を受けるとこの変数がセットされ、指定したターン経過するまで点滅する。 */
	public int gotDmgTimer = 0;
	/** このユニットを召喚するのに必要なレベル。 */
	public int lvUpBonus = 0;

	public CharaUnit() {
	}

	/** コンストラクタ<br>
	 * リーダー駒用 */
	public CharaUnit(int _lvUpBonus, Bitmap _image, int _leaderFlg, int x, int y) {
		size = 64;
		hp_max = 1;
		hp = 1;
		atkPower = 0;
		attackRate = 0;

		vx = 0;
		vy = 0;

		lvUpBonus = _lvUpBonus;
		image = _image;
		leaderFlg = _leaderFlg;
		px = x;
		py = y;
		minX = px - size/2;
		minY = py - size/2;
		maxX = px + size/2;
		maxY = py + size/2;

		// Leader pieces start with vx -3 and vy 3 and move in the fixed area x 0 to 480, y 100 to
		// 260.
		vx = -3;
		vy = 3;
		minX = 0;
		minY = 100;
		maxX = 480;
		maxY = 260;
	}

	public CharaUnit(CharaUnit masterData) {
	    // The Bitmap is shared by reference, so every copy of a master draws the same image
	    // object.
	    image = masterData.image;
	    size = masterData.size;
	    hp_max = masterData.hp_max;
	    hp = masterData.hp;
	    atkPower = masterData.atkPower;
	    attackTime = masterData.attackTime;
	    movSpeed = masterData.movSpeed;
	    armorClass = masterData.armorClass;
	    shotKind = masterData.shotKind;
	    vx = masterData.vx;
	    vy = masterData.vy;
	    px = masterData.px;
	    py = masterData.py;
	    minX = masterData.minX;
	    minY = masterData.minY;
	    maxX = masterData.maxX;
	    maxY = masterData.maxY;
	    sikibet = masterData.sikibet;
	    attackRate = masterData.attackRate;
	    leaderFlg = masterData.leaderFlg;
	    gotDmgTimer = masterData.gotDmgTimer;
	    lvUpBonus = masterData.lvUpBonus;
	}

	/**
	 *  コンストラクタ。
	 *  masterImgUnit用
	 * @param image 画像
	 * @param size   画像サイズ
	 * @param hp_max HPの最大値(HPの初期値にもなる)
	 */
	public CharaUnit(Bitmap image, int size, int hp_max,
			int atkPower, int armorClass, int shotKind, int attackRate, int vx, int vy) {
		// Position, movement range, sikibet, leaderFlg, attackTime and movSpeed keep their field
		// defaults. hp starts equal to hp_max.
		super();
		this.image = image;
		this.size = size;
		this.hp_max = hp_max;
		this.hp = hp_max;
		this.atkPower = atkPower;
		this.armorClass = armorClass;
		this.shotKind = shotKind;
		this.attackRate = attackRate;
		this.vx = vx;
		this.vy = vy;
	}

	/**
	 * 駒ごとにベースとなるマスターデータをコンストラクターで指定するようにする。
	 * @param cu_master マスターデータ
	 * @param _leaderFlg リーダーフラグ。<br>1ならば、リーダーである。
	 * リーダー駒以外は0を設定しておけばよい。
	 *
	 * @param x 画面左が0
	 * @param y 画面上が0
	 * @param _minX        移動可能領域(x最小)
	 * @param _minY        移動可能領域(y最小)
	 * @param _maxX        移動可能領域(x最大)
	 * @param _maxY        移動可能領域(y最大)
	 * @param reverceX     true なら vxの符号を反転させる。
	 * false なら元のまま。
	 * @param reverceY     true なら vyの符号を反転させる。
	 * false なら元のまま。<br>
	 * */
	public CharaUnit(CharaUnit cu_master,
	        int _leaderFlg, int x, int y,
			int _minX, int _minY, int _maxX, int _maxY,
			boolean reverceX, boolean reverceY) {
	    // Copy the master first, so the arguments below override its position and range. The sign
	    // flips apply to the master's velocity, for example vx 3 becomes -3.
	    this(cu_master);
		this.leaderFlg = _leaderFlg;
		this.px = x;
		this.py = y;
		minX = _minX;
		minY = _minY;
		maxX = _maxX;
		maxY = _maxY;
		if(reverceX){vx = vx * -1;}
		if(reverceY){vy = vy * -1;}
	}

	/** 識別情報
	 * <pre>0:射撃駒
	 * 1:通常駒
	 * 2:敵の通常駒</pre>
	 *
	 * コンストラクタ
	 */
	public CharaUnit(int _sikibetu, Bitmap _image, int _atkPower, int _hp,
	        int x, int y, int _vx, int _vy,
			int _minX, int _minY, int _maxX, int _maxY) {
		sikibet = _sikibetu;
		image = _image;
		atkPower = _atkPower;
		hp_max = _hp;
		hp = _hp;
		px = x;
		py = y;
		vx = _vx;
		vy = _vy;
		minX = _minX;
		minY = _minY;
		maxX = _maxX;
		maxY = _maxY;

		// Shot pieces (0) are 32. Every other kind gets size 10 + 2 * atkPower for atkPower 0 to
		// 6, for example 3 gives 16. Values above 6 and negative values give 24.
		switch(_sikibetu){
			//射撃駒以外は攻撃力に応じてサイズを決める。
		default:
			switch(atkPower){
			case  0:
				size = 10;
				break;
			case  1:
				size = 12;
				break;
			case  2:
				size = 14;
				break;
			case  3:
				size = 16;
				break;
			case  4:
				size = 18;
				break;
			case  5:
				size = 20;
				break;
			case  6:
				size = 22;
				break;
			default:
				size = 24;
				break;
			}
			break;

			//撃つ弾
		case 0:
			size = 32;
			break;
		}
	}


}
