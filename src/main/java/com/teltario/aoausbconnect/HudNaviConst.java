/*
 * Integer codes for direction arrows, values that clear distance, direction and speed, and speed
 * camera indicator states, all kept as public static fields.
 */
package com.teltario.aoausbconnect;

public class HudNaviConst {
    public static int HUD_Direction_GoStraight = 0x303037;
    public static int HUD_Direction_Right = 0x303032;
    public static int HUD_Direction_Left = 0x303031;
    public static int HUD_Direction_UpRight = 0x303034;
    public static int HUD_Direction_UpLeft = 0x303033;
    public static int HUD_Direction_U_Right = 0x303036;
    public static int HUD_Direction_U_Left = 0x303035;
    /**
     * These three clear codes share one value, so the value alone does not show which field it
     * clears.
     */
    public static int HUD_Drv_Distance_Clear = 0x232323;
    public static int HUD_Direction_Clear = 0x232323;
    public static int HUD_Drv_Speed_Clear = 0x232323;
    public static int HUD_SpeedCamera_IndicatorOff = 0x30;//OFF   48
    public static int FHUD_SpeedCamera_IndicatorOn = 0x31;//ON    49
}
