// The binder UsbService hands to its clients (UsbService.IUsbServiceBinderStub implements it).
package com.teltario.aoausbconnect;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import com.teltario.aoausbconnect.IUsbServiceCallback;

interface IUsbServiceBinder {
    void registerCallback(IUsbServiceCallback callback);
    void unregisterCallback(IUsbServiceCallback callback);
    boolean IsMirror();
    boolean orientationScreen(boolean bOrient);
    boolean startMirror(int imageType, int densityDpi, int imageWidth, int imageHeight, int showW, int showH,
            int resultCode, in Intent data);
    boolean stopMirror();
    void cmdTest();
    void stopService();
    int openDevice();
    void closeDevice();
    void TestMTouch(boolean on);
    void TestFakeGps(boolean on, boolean useGps, double lat, double lon);
    void startAsusApp();
    void startAsusMainMode();
    void ackMirrorModeOk();
    void backDeviceMainPage();
    void floatDebug(boolean on);
    boolean bRunFakeGps();
    void setRunFakeGps(boolean on);
    boolean isWifiGpsSend();
    void wifiGpsSend(boolean send);
    boolean isSendGpsByPhone();
    void sendGpsByPhone(boolean send);
    int getCheckCarDockModeState();
    void setCheckCarDockModeState(int checkCarDockModeState);
    void startGpsDebug();
    void stopGpsDebug();
    void showFps(boolean mbTestShowFps);
    void showPhoneFps(boolean test);
    boolean isDeviceMainPageSelfClose();
    void resetDeviceMainPageSelfClose();
    boolean isSkipCheckDeviceMainPageSelfColse();
    String getCarmodeLauncherPackageName();
    void setDeviceTime(int year, int mon, int day, int hour, int min, int sec);
    void setDeviceTimeZone(String tzName);
    void setDeviceLanguage(String langRegCode);
    void tesADb();
    void stopOrientAndCheckAdb();
    boolean getConfirmAndroid9BTMacSate();
    void setConfirmAndroid9BTMacState(boolean state);
    void toOrientation(boolean toBootLoader);
    boolean isDeviceConnect();
    boolean isInitCommuncationData();
    void setInitCommuncationData(boolean init);
    void updateAppTray(in ResolveInfo[] appTrays);
    void updateUnReadNotificationCount(int count);
    void setNaviApp(String packageName);
    void doBeep(int type, int subtype);
    void sendHudNaviData(int direct, int drvDistance, int spd, int spdLimit, int CamType);
    void sendHudNaviData2(int direction, int drvDistance, String roadInfo);
    void sendOBDSpeed(float speed);
    void sendOBDEngineRPM(float rpm);
    void sendOBDCoolantTemp(float temperature);
    void sendOBDAbsoluteThrottle(float throttle);
    void sendOBDAbsolutePressure(int pressure);
    void sendOBDErrorCodes(in String[] ErrorCodes);
    void sendOBDBatteryVoltage(float voltage);
}
