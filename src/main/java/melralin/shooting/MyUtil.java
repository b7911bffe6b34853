package melralin.shooting;

import java.util.Random;

/**
 * サイコロクラス
 *
 */
public class MyUtil {
    /**
     * n面サイコロ
     * minval～maxvalの数字をランダムに返す。
     * @param minval 最小値
     * @param maxval 最大値
     * @return minval以上maxval以下の乱数
     */
	public static int dice(int minval, int maxval) {
		// For dice(1, 6), sa is 6 and the result is 1 to 6. If maxval is below minval, nextInt
		// throws.
		int sa = maxval - minval + 1;
		Random rnd = new Random();
		return rnd.nextInt(sa) + minval;
	}
}
