package jp.wellavio.cdreco.services;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * A plain stand-in of the Wi-Fi optical drive on this machine (127.0.0.1, port 80 as its cgi
 * addresses have it): the app's finder hears it (Nas's finder answers for it, type 27), and it
 * serves its page at / and the cgi the app calls: GetCurrentMode.cgi and ChangeUsbMode.cgi (CD
 * mode 0, DVD mode 1), WiFiDriveCtrl.cgi with its model and firmware version and the status and
 * percent of an update, and FirmwareUpgrade.cgi, which updates it to LATEST in five seconds.
 * Its USB over the network (the remote USB the app opens at the address the finder gave) is the
 * device's drive (DeviceDrive).
 */
final class WifiDrive {
    static final String MODEL_NAME = "IOWiFiODD", MODEL_NUMBER = "CDRI-W24AI2", LATEST = "IO_3.1.42";
    private static volatile int sMode;
    private static volatile String sVersion = "IO_3.1.40";
    private static volatile long sUpdateStart;

    private WifiDrive() {
    }

    static void start() {
        Services.start(80, "the Wi-Fi drive", WifiDrive::handle);
    }

    /** The drive's answer to the finder. */
    static byte[] finderReply() {
        return Nas.finderReply(27, "WIFI-DRIVE", new byte[]{0x02, 0x00, 0x00, 0x4F, 0x44, 0x44});
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
        query = query == null ? "" : query;
        Services.body(exchange);
        int percent = sUpdateStart == 0 ? 0 : (int) Math.min(100, (System.currentTimeMillis() - sUpdateStart) / 50);
        if (percent == 100) {
            sUpdateStart = 0;
            sVersion = LATEST;
        }
        switch (path) {
            case "/":
                Services.reply(exchange, 200, "text/html", "<html><body><h1>Wi-Fi drive</h1><p>" + MODEL_NUMBER + ", firmware "
                        + sVersion + ", " + (sMode == 0 ? "CD" : "DVD") + " mode</p></body></html>");
                return;
            case "/cgi-bin/GetCurrentMode.cgi":
                Services.reply(exchange, 200, "text/plain", String.valueOf(sMode));
                return;
            case "/cgi-bin/ChangeUsbMode.cgi":
                sMode = query.contains("mode=1") ? 1 : 0;
                Services.reply(exchange, 200, "text/plain", String.valueOf(sMode));
                return;
            case "/cgi-bin/FirmwareUpgrade.cgi":
                if (sUpdateStart == 0 && !LATEST.equals(sVersion)) sUpdateStart = System.currentTimeMillis();
                Services.reply(exchange, 200, "text/plain", "OK");
                return;
            case "/cgi-bin/WiFiDriveCtrl.cgi":
                if (query.contains("cmd_firmware_version")) {
                    Services.reply(exchange, 200, "text/xml", "<?xml version=\"1.0\"?><WiFiDrive><DevModelName>" + MODEL_NAME
                            + "</DevModelName><DevModelNumber>" + MODEL_NUMBER + "</DevModelNumber><FwVersion>" + sVersion
                            + "</FwVersion></WiFiDrive>");
                } else if (query.contains("cmd_firmware_url_upgrade_status")) {
                    Services.reply(exchange, 200, "text/plain", sUpdateStart != 0 ? "Updating"
                            : LATEST.equals(sVersion) ? "Latest" : "Update ready");
                } else if (query.contains("cmd_firmware_url_upgrade_percentage")) {
                    Services.reply(exchange, 200, "text/plain", String.valueOf(percent));
                } else {
                    Services.reply(exchange, 404, "text/plain", "not found");
                }
                return;
            default:
                Services.reply(exchange, 404, "text/plain", "not found");
        }
    }
}
