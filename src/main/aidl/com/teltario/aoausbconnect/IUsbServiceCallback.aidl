// What UsbService reports to the bound screen (MainActivity).
package com.teltario.aoausbconnect;

interface IUsbServiceCallback {
    void mirrorStop();
    void sendTestInfo(String info);
    void usbDeviceOpen(int ret);
    void usbDeviceClose(int ret);
    void stopApp();
    void needStopService();
    void runCheckCarDockMode(String packageName);
    void getGPSData(double lat, double lon, double alt);
    void usbDeviceConnect();
    void cmdReadNewNotification();
    void cmdReadAllNotification();
    void phoneBackMainPage();
    void sendGAScreenName(String screenName);
    void sendGAEvent(String category, String action);
    void restartMirror();
}
