package com.teltario.aoausbconnect;

/**
 * Direction codes given as plain small integers. They do not share values with HudNaviConst.
 */
public class HudNaviConst2 {

    public static int HUD_Dir_Sparp_Left = 0x01;

    /** 右方急轉彎 */
    public static int HUD_Dir_Sparp_Right = 0x02;

    /** 左平緩轉彎 */
    public static int HUD_Dir_UpLeft = 0x03;

    /** 右平緩轉彎 */
    public static int HUD_Dir_UpRight = 0x04;

    /** 停留在原道路調頭 */
    public static int HUD_Dir_U_TURN = 0x05;

    /** 直行 */
    public static int HUD_Dir_GoStraight = 9;

    /** 右轉彎 */
    public static int HUD_Dir_Right = 8;

    /** 左轉彎 */
    public static int HUD_Dir_Left = 7;

    /** 環道出口 */
    public static int HUD_Dir_Ring_Outlet = 17;

    /** 目的地 */
    public static int HUD_Dir_Destination = 16;

    /** 靠左側前進 */
    public static int HUD_Dir_Keep_Left = 18;

    /** 靠右側前進 */
    public static int HUD_Dir_Keep_Right = 19;

    /**
     * The outlets do not run in order: 1 is 12, 2 is 14, 3 is 13 and 4 is 11.
     */
    public static int HUD_Dir_Ring_Outlet_1 = 12;

    public static int HUD_Dir_Ring_Outlet_2 = 14;

    public static int HUD_Dir_Ring_Outlet_3 = 13;

    public static int HUD_Dir_Ring_Outlet_4 = 11;


    /**
     * 清除指示
     */
    public static int HUD_Dir_Clear;

    /**
     * 清除指示
     */
    public static int HUD_Drv_Dis_Clear = -1;

    public static int HUD_Dir_NAVI_END = -1;

    /**
     * Separator used between parts of a road info string.
     */
    public static String RoadInfoSeparator = "/";
}
