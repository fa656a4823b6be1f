/*
 * Round-trips pairing data through QRcodeCRev4. The code that getQRData writes is a [RL3] section
 * with REV=4 and a DATA line. Decode turns that code back into the pin code, user, password and
 * model. Decode refuses another revision, data that is not base64, and text with no section at
 * all.
 */
package jp.wellavio.QRRev4C;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRcodeCRev4Test {

    private static final String PAYLOAD =
            "[RL3]\r\nPINCODE=0123456789ABCDEF\r\nRL3USER=admin\r\nRL3PASS=pa=ss\r\nDEVNAME=HDL-RA";

    @Test
    public void aCodeItWritesReadsBackAsThePairingData() throws Exception {
        QRcodeCRev4 qr = new QRcodeCRev4();
        String code = qr.getQRData(PAYLOAD);
        assertTrue(code.startsWith("[RL3]\r\nREV=4\r\nDATA="));

        assertTrue(qr.Decode(code));
        assertEquals("0123456789ABCDEF", qr.getPincode());
        assertEquals("admin", qr.getUser());
        // The password holds an equals sign and still comes back whole.
        assertEquals("pa=ss", qr.getPassword());
        assertEquals("HDL-RA", qr.getModel());
    }

    @Test
    public void otherRevisionsAndBrokenDataAreRefused() throws Exception {
        String data = new QRcodeCRev4().getQRData(PAYLOAD).split("DATA=")[1];
        assertFalse(new QRcodeCRev4().Decode("[RL3]\r\nREV=3\r\nDATA=" + data));
        assertFalse(new QRcodeCRev4().Decode("[RL3]\r\nREV=4\r\nDATA=!!not base64!!"));
        QRcodeCRev4 none = new QRcodeCRev4();
        // A refused decode leaves the pin code null, as the next check shows.
        assertFalse(none.Decode("no section at all"));
        assertEquals(null, none.getPincode());
    }
}
