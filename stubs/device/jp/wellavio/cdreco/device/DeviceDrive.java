package jp.wellavio.cdreco.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a USB optical drive (and the USB memory of --usb) plugged into the device: a USB
 * device with a bulk-only mass-storage interface, attached through UsbManager with permission
 * granted, whose connection (the Connection shadow of UsbDeviceConnection) plays the drive: the
 * command and status blocks of the bulk-only transport, and the SCSI/MMC commands the app sends
 * to read, write and erase its disc.
 *
 * Discs: an audio CD whose tracks are the WAV files of a folder (44.1 kHz, 16-bit, stereo, in name
 * order); a written DVD-R whose data is an image file; a written CD whose sectors are a file with
 * a cue sheet (FILE.cue) beside it; a blank CD-R, CD-RW, DVD-R or DVD-RW whose written sectors go
 * into a file (a CD's from its pre-gap at 00:00:00, so the cue sheet's times are places in the
 * file; a DVD's from sector 0), the cue sheet the app sends written beside it. A rewritable disc
 * whose file holds data is already written.
 *
 * The same drive is the Wi-Fi drive's USB on the network: the remote USB of stubs/native/drive.c
 * (its plain protocol is described there) reaches it at 127.0.0.1, port RUSB_PORT.
 */
public final class DeviceDrive {
    static final int VENDOR = 0x04BB, PRODUCT = 0x022D;
    private static final int FRAME = 2352, SECTOR = 2048, PREGAP = 150;
    /** The CD-R's last possible lead-out start (79:59:74) and the DVD-R's free sectors. */
    private static final int CD_CAPACITY = (79 * 60 + 59) * 75 + 74 + 1 - PREGAP, DVD_CAPACITY = 2298496;
    private static final Object LOCK = new Object();
    private static final int RUSB_PORT = 18482;
    private static Disc sDisc;
    private static boolean sLocked;
    private static ServerSocket sNetwork;
    /** The drive's bulk endpoints, on USB and on the network. */
    private static final UsbEndpoint IN = new UsbEndpoint(0x81, 2, 512, 0), OUT = new UsbEndpoint(0x02, 2, 512, 0);

    private DeviceDrive() {
    }

    /** One CD track: its sectors from start to end, read from file at offset (zeros past length). */
    static final class Track {
        File file;
        long offset, length;
        int start, end;
        boolean data;
    }

    static final class Disc {
        /** "cd" (pressed), "cdr", "cdrw", "dvdr", "dvdrw" */
        String type;
        File file;
        boolean blank;
        List<Track> tracks = new ArrayList<>();
        byte[] cue;

        boolean dvd() {
            return type.startsWith("dvd");
        }

        int leadOut() {
            return tracks.isEmpty() ? 0 : tracks.get(tracks.size() - 1).end + 1;
        }

        int sectors() {
            return dvd() ? (int) (file.length() / SECTOR) : leadOut();
        }
    }

    /**
     * Puts a disc in the drive (plugging the drive in first): "DIR" (an audio CD of its WAV
     * files), "FILE" (a written DVD of the image, or a written CD where FILE.cue is beside it),
     * "blank cd|cdrw|dvd|dvdrw FILE".
     */
    public static void insert(String spec) throws IOException {
        String[] a = spec.trim().split("\\s+", 3);
        Disc d = a[0].equals("blank") && a.length == 3 ? blank(a[1], new File(a[2]).getAbsoluteFile()) : disc(new File(spec.trim()).getAbsoluteFile());
        synchronized (LOCK) {
            sDisc = d;
            sLocked = false;
        }
        attach();
        System.out.println("> the drive holds " + describe(d));
    }

    /** The user takes the disc out (the tray is locked while the app writes). */
    public static void eject() {
        synchronized (LOCK) {
            if (sLocked) {
                System.out.println("> the drive is locked: the app is using the disc");
                return;
            }
            sDisc = null;
        }
        System.out.println("> the drive is empty");
    }

    private static String describe(Disc d) {
        String kind = d.type.equals("cd") ? "an audio CD" : (d.blank ? "a blank " : "a written ") + d.type.toUpperCase().replace("CDR", "CD-R").replace("DVDR", "DVD-R");
        return kind + (d.dvd() ? (d.blank ? "" : " of " + d.sectors() + " sectors") : d.blank ? "" : " of " + d.tracks.size() + " tracks") + (d.file != null ? " (" + d.file + ")" : "");
    }

    private static Disc disc(File f) throws IOException {
        Disc d = new Disc();
        if (f.isDirectory()) {
            d.type = "cd";
            File[] wavs = f.listFiles((dir, name) -> name.toLowerCase().endsWith(".wav"));
            if (wavs == null || wavs.length == 0) throw new IOException("no WAV files in " + f);
            Arrays.sort(wavs);
            int lba = 0;
            for (File w : wavs) {
                Track t = wav(w);
                t.start = lba;
                t.end = lba + (int) ((t.length + FRAME - 1) / FRAME) - 1;
                lba = t.end + 1;
                d.tracks.add(t);
            }
            return d;
        }
        if (!f.isFile()) throw new IOException("no disc " + f);
        File cue = new File(f.getPath() + ".cue");
        d.file = f;
        d.type = cue.isFile() ? "cdr" : "dvdr";
        if (cue.isFile()) readCue(d, cue);
        return d;
    }

    private static Disc blank(String type, File f) throws IOException {
        Disc d = new Disc();
        d.type = type.equals("cd") ? "cdr" : type.equals("dvd") ? "dvdr" : type;
        if (!Arrays.asList("cdr", "cdrw", "dvdr", "dvdrw").contains(d.type)) throw new IOException("no disc type " + type);
        d.file = f;
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        File cue = new File(f.getPath() + ".cue");
        d.blank = !(f.length() > 0 && (d.dvd() || cue.isFile()));
        if (d.blank) {
            new RandomAccessFile(f, "rw").setLength(0);
            Files.deleteIfExists(cue.toPath());
        } else if (!d.dvd()) {
            readCue(d, cue);
        }
        return d;
    }

    /** The PCM samples of a WAV file, checked to be a CD's. */
    private static Track wav(File w) throws IOException {
        try (RandomAccessFile r = new RandomAccessFile(w, "r")) {
            byte[] h = new byte[12];
            r.readFully(h);
            if (!new String(h, 0, 4, StandardCharsets.US_ASCII).equals("RIFF") || !new String(h, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
                throw new IOException(w + " is no WAV file");
            }
            boolean cd = false;
            while (r.getFilePointer() + 8 <= r.length()) {
                byte[] c = new byte[8];
                r.readFully(c);
                long size = (c[4] & 0xFFL) | (c[5] & 0xFFL) << 8 | (c[6] & 0xFFL) << 16 | (c[7] & 0xFFL) << 24;
                String id = new String(c, 0, 4, StandardCharsets.US_ASCII);
                if (id.equals("fmt ")) {
                    byte[] f = new byte[16];
                    r.readFully(f);
                    int format = le16(f, 0), channels = le16(f, 2), rate = le16(f, 4) | le16(f, 6) << 16, bits = le16(f, 14);
                    cd = format == 1 && channels == 2 && rate == 44100 && bits == 16;
                    r.seek(r.getFilePointer() - 16 + size + (size & 1));
                } else if (id.equals("data")) {
                    if (!cd) throw new IOException(w + " is not 44.1 kHz 16-bit stereo PCM");
                    Track t = new Track();
                    t.file = w;
                    t.offset = r.getFilePointer();
                    t.length = Math.min(size, r.length() - t.offset);
                    return t;
                } else {
                    r.seek(r.getFilePointer() + size + (size & 1));
                }
            }
        }
        throw new IOException(w + " holds no samples");
    }

    private static int le16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    /** The tracks of a written CD from the cue sheet beside its file ("INDEX 01 mm:ss:ff" starts). */
    private static void readCue(Disc d, File cue) throws IOException {
        Pattern index = Pattern.compile("\\s*INDEX 01 (\\d+):(\\d+):(\\d+)"), leadOut = Pattern.compile("REM LEAD-OUT (\\d+):(\\d+):(\\d+)");
        boolean data = false;
        int end = -1;
        for (String line : Files.readAllLines(cue.toPath())) {
            Matcher m = index.matcher(line), o = leadOut.matcher(line);
            if (line.trim().startsWith("TRACK")) data = !line.contains("AUDIO");
            if (m.matches() || o.matches()) {
                Matcher x = m.matches() ? m : o;
                int lba = (Integer.parseInt(x.group(1)) * 60 + Integer.parseInt(x.group(2))) * 75 + Integer.parseInt(x.group(3)) - PREGAP;
                if (!d.tracks.isEmpty()) d.tracks.get(d.tracks.size() - 1).end = lba - 1;
                if (o.matches()) end = lba;
                if (m.matches()) {
                    Track t = new Track();
                    t.file = d.file;
                    t.start = lba;
                    t.offset = (long) (lba + PREGAP) * FRAME;
                    t.length = Math.max(0, d.file.length() - t.offset);
                    t.data = data;
                    d.tracks.add(t);
                }
            }
        }
        if (d.tracks.isEmpty() || end < 0) throw new IOException("no tracks in " + cue);
    }

    /** Plugs the drive into the device, with the app allowed to use it. */
    static void attach() {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        if (usb.getDeviceList().containsKey("/dev/bus/usb/001/002")) return;
        plug("/dev/bus/usb/001/002", VENDOR, PRODUCT, 2, "USB DVD drive", IN, OUT, "DRIVE0001");
    }

    /** Serves the drive's USB on the network, unless another device here already does. */
    static synchronized void serveNetwork() {
        if (sNetwork != null) return;
        try {
            sNetwork = new ServerSocket(RUSB_PORT, 4, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return;
        }
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = sNetwork.accept();
                    Thread t = new Thread(() -> remoteUsb(s), "the Wi-Fi drive's USB");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "the Wi-Fi drive");
        accept.setDaemon(true);
        accept.start();
    }

    /** One opening of the drive over the network, until the app closes it. */
    private static void remoteUsb(Socket socket) {
        try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream());
             DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
            Connection drive = new Connection();
            while (true) {
                int op = in.readInt(), type = in.readInt(), request = in.readInt(), value = in.readInt(), index = in.readInt();
                byte[] data = new byte[in.readInt()];
                boolean sent = op == 2 || op == 1 && (type & 0x80) == 0;
                if (sent) in.readFully(data);
                int ret = op == 1 ? drive.controlTransfer(type, request, value, index, data, 0, data.length, 0)
                        : op == 4 ? drive.controlTransfer(0x02, 0x01, 0, type, null, 0, 0, 0)
                        : drive.bulkTransfer(op == 2 ? OUT : IN, data, 0, data.length, 0);
                out.writeInt(ret);
                if (!sent && ret > 0) out.write(data, 0, ret);
                out.flush();
            }
        } catch (IOException e) {
            // the app closed the drive
        }
    }

    /** Plugs in the USB memory of --usb: a mass-storage device that is no drive. */
    public static void plugMemory() {
        plug("/dev/bus/usb/001/003", 0x1234, 0x0001, 6, "USB memory", new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0), "MEMORY0001");
    }

    /** A bulk-only mass-storage USB device with the given ids, plugged in and allowed. */
    static UsbDevice plug(String name, int vendor, int product, int subclass, String productName, UsbEndpoint in, UsbEndpoint out, String serial) {
        UsbInterface intf = new UsbInterface(0, 0, "mass storage", 8, subclass, 0x50);
        intf.setEndpoints(new UsbEndpoint[] {in, out});
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 250);
        config.setInterfaces(new UsbInterface[] {intf});
        UsbDevice device = new UsbDevice.Builder(name, vendor, product, 0, 0, 0, "Stand-in", productName, "1.00",
                new UsbConfiguration[] {config}, serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        app.sendBroadcast(attached);
        // as a phone does, the activity whose intent filter and device filter take the device starts
        // (with the app on the screen, it would only bring that screen back: then it is left out)
        ResolveInfo own = app.getPackageManager().resolveActivity(attached, PackageManager.GET_META_DATA);
        if (own != null && Device.appClosed() && takes(app, own.activityInfo, device)) {
            app.startActivity(new Intent(attached).setClassName(app, own.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return device;
    }

    /** Whether an activity's device filter (its USB_DEVICE_ATTACHED meta-data) names the device's ids. */
    private static boolean takes(Context app, ActivityInfo activity, UsbDevice device) {
        int xml = activity.metaData == null ? 0 : activity.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        if (xml == 0) return false;
        try (XmlResourceParser p = app.getResources().getXml(xml)) {
            for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG && p.getName().equals("usb-device")
                        && p.getAttributeIntValue(null, "vendor-id", -1) == device.getVendorId()
                        && p.getAttributeIntValue(null, "product-id", device.getProductId()) == device.getProductId()) return true;
            }
        } catch (XmlPullParserException | IOException e) {
            return false;
        }
        return false;
    }

    /** A failed command's sense: key, ASC, ASCQ. */
    private static final class Fail extends Exception {
        final int key, asc, ascq;

        Fail(int key, int asc, int ascq) {
            super(null, null, false, false);
            this.key = key;
            this.asc = asc;
            this.ascq = ascq;
        }
    }

    private static final Fail NO_DISC = new Fail(2, 0x3A, 0), BAD_COMMAND = new Fail(5, 0x20, 0), BAD_FIELD = new Fail(5, 0x24, 0),
            OUT_OF_RANGE = new Fail(5, 0x21, 0), INCOMPATIBLE = new Fail(5, 0x30, 2), REMOVAL_PREVENTED = new Fail(5, 0x53, 2);

    /** The drive's side of a connection the app opens to it: the bulk-only transport and the commands. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        private byte[] mCbw;
        private byte[] mDataIn;
        private int mExpected;
        private boolean mWaitsForData, mDataPhase;
        private int mStatus = -1;
        private int mResidue;
        private byte[] mSense = new byte[18];

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            return true;
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            return controlTransfer(type, request, value, index, buffer, 0, length, timeout);
        }

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
            if ((type & 0x60) == 0x20 && request == 0xFE && buffer != null && length >= 1) {
                buffer[offset] = 0; // Get Max LUN: one unit
                return 1;
            }
            if ((type & 0x60) == 0x20 && request == 0xFF) {
                // bulk-only mass storage reset
                mCbw = null;
                mDataIn = null;
                mStatus = -1;
                mWaitsForData = mDataPhase = false;
                return 0;
            }
            if (type == 0x02 && request == 0x01) return 0; // CLEAR_FEATURE(ENDPOINT_HALT)
            if (type == 0x80 && request == 6 && value == 0x0100 && buffer != null) {
                // GET_DESCRIPTOR: the device descriptor with the drive's vendor and product
                byte[] d = {18, 1, 0, 2, 0, 0, 0, 64, (byte) VENDOR, (byte) (VENDOR >> 8), (byte) PRODUCT, (byte) (PRODUCT >> 8), 0, 1, 1, 2, 3, 1};
                int n = Math.min(d.length, length);
                System.arraycopy(d, 0, buffer, offset, n);
                return n;
            }
            return -1;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            synchronized (LOCK) {
                return (endpoint.getAddress() & 0x80) == 0 ? out(buffer, offset, length) : in(buffer, offset, length);
            }
        }

        private int out(byte[] b, int off, int len) {
            if (mWaitsForData) {
                mWaitsForData = false;
                finish(Arrays.copyOfRange(b, off, off + Math.min(len, mExpected)));
                return len;
            }
            if (len != 31 || b[off] != 'U' || b[off + 1] != 'S' || b[off + 2] != 'B' || b[off + 3] != 'C') return -1;
            mCbw = Arrays.copyOfRange(b, off, off + 31);
            mExpected = (mCbw[8] & 0xFF) | (mCbw[9] & 0xFF) << 8 | (mCbw[10] & 0xFF) << 16 | (mCbw[11] & 0xFF) << 24;
            boolean dataIn = (mCbw[12] & 0x80) != 0;
            if (mExpected > 0 && !dataIn) {
                mWaitsForData = true;
            } else {
                finish(null);
            }
            return len;
        }

        /** Carries out the command of the last command block (with the data the app sent). */
        private void finish(byte[] dataOut) {
            byte[] cdb = Arrays.copyOfRange(mCbw, 15, 15 + Math.min(16, mCbw[14] & 0xFF));
            mDataPhase = dataOut == null && mExpected > 0;
            try {
                byte[] reply = command(cdb, dataOut);
                mSense = new byte[18];
                mSense[0] = 0x70;
                mSense[7] = 10;
                mStatus = 0;
                if (reply != null) {
                    mDataIn = Arrays.copyOf(reply, Math.min(reply.length, mExpected));
                    mResidue = mExpected - mDataIn.length;
                } else {
                    mDataIn = null;
                    mResidue = dataOut == null ? mExpected : mExpected - dataOut.length;
                }
            } catch (Fail f) {
                mSense = sense(f);
                mStatus = 1;
                mDataIn = null;
                mResidue = mExpected;
            } catch (IOException e) {
                System.out.println("> the drive: " + e);
                mSense = sense(new Fail(3, 0x0C, 0)); // write error
                mStatus = 1;
                mDataIn = null;
                mResidue = mExpected;
            }
        }

        private int in(byte[] b, int off, int len) {
            if (mCbw == null || mStatus < 0) return -1;
            if (mDataPhase) {
                mDataPhase = false;
                // a failed command stalls its data phase
                if (mDataIn == null) return -1;
                int n = Math.min(len, mDataIn.length);
                System.arraycopy(mDataIn, 0, b, off, n);
                return n;
            }
            if (len < 13) return -1;
            byte[] csw = {'U', 'S', 'B', 'S', mCbw[4], mCbw[5], mCbw[6], mCbw[7],
                    (byte) mResidue, (byte) (mResidue >> 8), (byte) (mResidue >> 16), (byte) (mResidue >> 24), (byte) mStatus};
            System.arraycopy(csw, 0, b, off, 13);
            mCbw = null;
            mStatus = -1;
            return 13;
        }

        private static byte[] sense(Fail f) {
            byte[] s = new byte[18];
            s[0] = 0x70;
            s[2] = (byte) f.key;
            s[7] = 10;
            s[12] = (byte) f.asc;
            s[13] = (byte) f.ascq;
            return s;
        }

        private byte[] command(byte[] c, byte[] data) throws Fail, IOException {
            Disc d = sDisc;
            switch (c[0] & 0xFF) {
                case 0x12: { // INQUIRY
                    byte[] r = new byte[96];
                    r[0] = 5;
                    r[1] = (byte) 0x80;
                    r[2] = 5;
                    r[3] = 2;
                    r[4] = 91;
                    put(r, 8, "STANDIN USB DVD DRIVE   1.00");
                    return r;
                }
                case 0x03: // REQUEST SENSE
                    return mSense;
                case 0x00: // TEST UNIT READY
                    need(d);
                    return null;
                case 0x1E: // PREVENT/ALLOW MEDIUM REMOVAL
                    sLocked = (c[4] & 1) != 0;
                    return null;
                case 0x1B: // START STOP UNIT
                    if ((c[4] & 3) == 2) {
                        if (sLocked) throw REMOVAL_PREVENTED;
                        if (d != null) System.out.println("> the drive opens its tray: " + describe(d) + " is taken out");
                        sDisc = null;
                    }
                    return null;
                case 0xD7: // vendor: the model and firmware version
                    if ((c[1] & 0xFF) != 0xA0) throw BAD_COMMAND;
                    byte[] r = new byte[64];
                    put(r, 0, "STANDIN-DRIVE");
                    put(r, 16, "1.0.0");
                    return r;
                default:
                    break;
            }
            need(d);
            switch (c[0] & 0xFF) {
                case 0xAD: { // READ DISC STRUCTURE: a DVD's physical format
                    if (!d.dvd()) throw INCOMPATIBLE;
                    byte[] r = new byte[2052];
                    r[1] = 2;
                    r[4] = (byte) ((d.type.equals("dvdrw") ? 3 : 2) << 4 | 5);
                    r[5] = 0x0F;
                    r[6] = 0x01; // one layer
                    return r;
                }
                case 0x51: { // READ DISC INFORMATION
                    byte[] r = new byte[34];
                    r[1] = 32;
                    boolean erasable = d.type.endsWith("rw");
                    r[2] = (byte) ((d.blank ? 0x00 : 0x0E) | (erasable ? 0x10 : 0));
                    r[3] = 1;
                    r[4] = 1;
                    r[5] = (byte) Math.max(1, d.tracks.size());
                    r[6] = (byte) Math.max(1, d.tracks.size());
                    // unrestricted use: a recordable disc for audio
                    r[7] = (byte) (d.type.equals("cd") || d.dvd() ? 0 : 0x20);
                    if (d.blank && !d.dvd()) {
                        int lba = CD_CAPACITY + PREGAP - 1;
                        r[21] = (byte) (lba / 75 / 60);
                        r[22] = (byte) (lba / 75 % 60);
                        r[23] = (byte) (lba % 75);
                    }
                    return r;
                }
                case 0x52: { // READ TRACK INFORMATION
                    byte[] r = new byte[36];
                    r[1] = 34;
                    r[6] = (byte) (d.blank ? 0x40 : 0);
                    int free = d.blank ? (d.dvd() ? DVD_CAPACITY : CD_CAPACITY) : 0;
                    be32(r, 16, free);
                    be32(r, 24, d.blank ? free : d.sectors());
                    return r;
                }
                case 0x25: { // READ CAPACITY: the last sector
                    byte[] r = new byte[8];
                    be32(r, 0, Math.max(0, d.sectors() - 1));
                    be32(r, 4, d.dvd() ? SECTOR : FRAME);
                    return r;
                }
                case 0x43: // READ TOC
                    if (d.dvd() || d.blank) throw INCOMPATIBLE;
                    return toc(d, c[2] & 0x0F);
                case 0x42: { // READ SUB-CHANNEL: a track's ISRC (these discs carry none)
                    byte[] r = new byte[24];
                    r[3] = 0x14;
                    r[4] = 3;
                    r[5] = 0x30;
                    r[6] = c[6];
                    return r;
                }
                case 0xBE: // READ CD
                    return readCd(d, be32(c, 2), (c[6] & 0xFF) << 16 | (c[7] & 0xFF) << 8 | (c[8] & 0xFF));
                case 0x28: // READ(10)
                    return read(d, be32(c, 2), (c[7] & 0xFF) << 8 | (c[8] & 0xFF));
                case 0x5A: { // MODE SENSE(10): the write parameters page
                    if ((c[2] & 0x3F) != 0x05) throw BAD_FIELD;
                    byte[] r = new byte[60];
                    r[1] = 58;
                    r[8] = 0x05;
                    r[9] = 0x32;
                    r[10] = 0x02; // session at once
                    r[11] = 0x04;
                    return r;
                }
                case 0x55: // MODE SELECT(10)
                case 0x54: // SEND OPC INFORMATION
                case 0x53: // RESERVE TRACK
                case 0xB6: // SET STREAMING
                case 0xBB: // SET CD SPEED
                    return null;
                case 0x5D: // SEND CUE SHEET
                    if (!d.blank || d.dvd()) throw INCOMPATIBLE;
                    d.cue = data;
                    return null;
                case 0x2A: // WRITE(10)
                    write(d, be32(c, 2), (c[7] & 0xFF) << 8 | (c[8] & 0xFF), data);
                    return null;
                case 0x35: // SYNCHRONIZE CACHE: the disc is closed
                    if (d.blank && d.file.length() > 0) close(d);
                    return null;
                case 0xA1: // BLANK
                    if (!d.type.endsWith("rw")) throw INCOMPATIBLE;
                    new RandomAccessFile(d.file, "rw").setLength(0);
                    Files.deleteIfExists(new File(d.file.getPath() + ".cue").toPath());
                    d.tracks.clear();
                    d.blank = true;
                    System.out.println("> the drive erased " + d.file);
                    return null;
                default:
                    throw BAD_COMMAND;
            }
        }

        private static void need(Disc d) throws Fail {
            if (d == null) throw NO_DISC;
        }

        private static byte[] toc(Disc d, int format) throws Fail {
            int n = d.tracks.size();
            if (format == 0) {
                byte[] r = new byte[4 + (n + 1) * 8];
                r[0] = (byte) ((r.length - 2) >> 8);
                r[1] = (byte) (r.length - 2);
                r[2] = 1;
                r[3] = (byte) n;
                for (int i = 0; i <= n; i++) {
                    int p = 4 + i * 8;
                    r[p + 1] = (byte) (i < n && d.tracks.get(i).data ? 0x14 : 0x10);
                    r[p + 2] = (byte) (i < n ? i + 1 : 0xAA);
                    be32(r, p + 4, i < n ? d.tracks.get(i).start : d.leadOut());
                }
                return r;
            }
            if (format != 2) throw BAD_FIELD;
            // the full TOC of one session: A0 (first track), A1 (last track), A2 (lead-out), tracks
            byte[] r = new byte[4 + (n + 3) * 11];
            r[0] = (byte) ((r.length - 2) >> 8);
            r[1] = (byte) (r.length - 2);
            r[2] = 1;
            r[3] = 1;
            for (int i = 0; i < n + 3; i++) {
                int p = 4 + i * 11;
                r[p] = 1;
                r[p + 1] = 0x10;
                if (i == 0) {
                    r[p + 3] = (byte) 0xA0;
                    r[p + 8] = 1;
                } else if (i == 1) {
                    r[p + 3] = (byte) 0xA1;
                    r[p + 8] = (byte) n;
                } else {
                    int lba = (i == 2 ? d.leadOut() : d.tracks.get(i - 3).start) + PREGAP;
                    r[p + 3] = (byte) (i == 2 ? 0xA2 : i - 2);
                    r[p + 8] = (byte) (lba / 75 / 60);
                    r[p + 9] = (byte) (lba / 75 % 60);
                    r[p + 10] = (byte) (lba % 75);
                }
            }
            return r;
        }

        private static byte[] readCd(Disc d, int lba, int count) throws Fail, IOException {
            if (d.dvd() || d.blank) throw INCOMPATIBLE;
            if (lba < 0 || count < 0 || lba + count > d.leadOut()) throw OUT_OF_RANGE;
            byte[] r = new byte[count * FRAME];
            for (int i = 0; i < count; i++) {
                for (Track t : d.tracks) {
                    if (lba + i < t.start || lba + i > t.end) continue;
                    if (t.data) throw new Fail(5, 0x64, 0); // illegal mode for this track
                    long at = (long) (lba + i - t.start) * FRAME;
                    int n = (int) Math.max(0, Math.min(FRAME, t.length - at));
                    if (n > 0) {
                        try (RandomAccessFile f = new RandomAccessFile(t.file, "r")) {
                            f.seek(t.offset + at);
                            f.readFully(r, i * FRAME, n);
                        }
                    }
                }
            }
            return r;
        }

        private static byte[] read(Disc d, int lba, int count) throws Fail, IOException {
            if (!d.dvd() || d.blank) throw INCOMPATIBLE;
            if (lba < 0 || lba + count > d.sectors()) throw OUT_OF_RANGE;
            byte[] r = new byte[count * SECTOR];
            try (RandomAccessFile f = new RandomAccessFile(d.file, "r")) {
                f.seek((long) lba * SECTOR);
                f.readFully(r);
            }
            return r;
        }

        private static void write(Disc d, int lba, int count, byte[] data) throws Fail, IOException {
            if (!d.blank) throw INCOMPATIBLE;
            int size = d.dvd() ? SECTOR : FRAME;
            long at = d.dvd() ? (long) lba * size : (long) (lba + PREGAP) * size;
            if (at < 0 || data == null || data.length < count * size) throw BAD_FIELD;
            if (lba + count > (d.dvd() ? DVD_CAPACITY : CD_CAPACITY)) throw OUT_OF_RANGE;
            try (RandomAccessFile f = new RandomAccessFile(d.file, "rw")) {
                f.seek(at);
                f.write(data, 0, count * size);
            }
        }

        /** Closes a written disc: a CD gets its tracks from the cue sheet, which is kept beside the file. */
        private static void close(Disc d) throws IOException {
            d.blank = false;
            if (!d.dvd()) {
                File cue = new File(d.file.getPath() + ".cue");
                try (PrintWriter w = new PrintWriter(cue, "UTF-8")) {
                    w.println("FILE \"" + d.file.getName() + "\" BINARY");
                    byte[] s = d.cue == null ? new byte[0] : d.cue;
                    int track = 0;
                    for (int i = 0; i + 8 <= s.length; i += 8) {
                        // an entry: CTL/ADR, track and index (BCD), data form, SCMS, MSF
                        String msf = String.format("%02d:%02d:%02d", s[i + 5], s[i + 6], s[i + 7]);
                        if ((s[i + 1] & 0xFF) == 0xAA) {
                            w.println("REM LEAD-OUT " + msf);
                        } else if (bcd(s[i + 1]) > 0) {
                            if (bcd(s[i + 1]) != track) {
                                track = bcd(s[i + 1]);
                                w.println(String.format("  TRACK %02d %s", track, (s[i] & 0x40) != 0 ? "MODE1/2352" : "AUDIO"));
                            }
                            w.println(String.format("    INDEX %02d %s", bcd(s[i + 2]), msf));
                        }
                    }
                }
                readCue(d, cue);
            }
            System.out.println("> the drive closed " + describe(d));
        }
    }

    private static int bcd(byte b) {
        return (b >> 4 & 0x0F) * 10 + (b & 0x0F);
    }

    private static void put(byte[] r, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, r, at, b.length);
    }

    private static void be32(byte[] r, int at, int v) {
        r[at] = (byte) (v >> 24);
        r[at + 1] = (byte) (v >> 16);
        r[at + 2] = (byte) (v >> 8);
        r[at + 3] = (byte) v;
    }

    private static int be32(byte[] r, int at) {
        return (r[at] & 0xFF) << 24 | (r[at + 1] & 0xFF) << 16 | (r[at + 2] & 0xFF) << 8 | (r[at + 3] & 0xFF);
    }
}
