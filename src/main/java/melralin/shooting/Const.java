/*
 * Shared integer constants: three codes from 100 to 102 that name how a monster shoots (not at
 * all, not at all as a boss, or well), and one number per monster kind from 1 to 37. The two
 * groups use separate ranges, so a kind number never equals a shooting code.
 */
package melralin.shooting;

/**
 * All members are compile-time constants, so Java copies their values into the classes that use
 * them, and those classes need recompiling after a value here changes.
 */
public final class Const {
    /** 射撃しない(ボス) */
    public static final int C_ID_M_NoShotBoss = 100;
    /** 射撃しない */
    public static final int C_ID_M_NoShot = 101;
    /** 上手く射撃する */
    public static final int C_ID_M_WellShot = 102;

    //以下は、モンスターの種類の番号。-------------------------------
    public static final int C_ID_M_armor = 1;
    public static final int C_ID_M_barbarian = 2;
    public static final int C_ID_M_birdman = 3;
    public static final int C_ID_M_bishop = 4;
    public static final int C_ID_M_crab = 5;
    public static final int C_ID_M_death = 6;
    public static final int C_ID_M_demon = 7;
    public static final int C_ID_M_devil = 8;
    public static final int C_ID_M_dragongreen = 9;
    public static final int C_ID_M_dragonred = 10;
    public static final int C_ID_M_dullahan = 11;
    public static final int C_ID_M_gargouille = 12;
    public static final int C_ID_M_ghoul = 13;
    public static final int C_ID_M_goblin = 14;
    public static final int C_ID_M_goblinhero = 15;
    public static final int C_ID_M_gorem = 16;
    public static final int C_ID_M_gost = 17;
    public static final int C_ID_M_griffon = 18;
    public static final int C_ID_M_hobgoblin = 19;
    public static final int C_ID_M_imp = 20;
    public static final int C_ID_M_leprechaun = 21;
    public static final int C_ID_M_lizardman = 22;
    public static final int C_ID_M_manticore = 23;
    public static final int C_ID_M_mantis = 24;
    public static final int C_ID_M_mummy = 25;
    public static final int C_ID_M_ogre = 26;
    public static final int C_ID_M_orc = 27;
    public static final int C_ID_M_orcsld = 28;
    public static final int C_ID_M_skeleton = 29;
    public static final int C_ID_M_slime = 30;
    public static final int C_ID_M_snake = 31;
    public static final int C_ID_M_spider = 32;
    public static final int C_ID_M_titan = 33;
    public static final int C_ID_M_trol = 34;
    public static final int C_ID_M_vampire = 35;
    public static final int C_ID_M_werewolf = 36;
    /**
     * Kind numbers run from 1 to 37 with no gaps, in alphabetical order of the names, with wizard
     * last.
     */
    public static final int C_ID_M_wizard = 37;
}
