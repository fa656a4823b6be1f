/*
 * Carries a drive failure as an OddReason plus optional detail fields that callers read directly.
 * The constructors set the reason, Unknown when none is given, and at most one of message or
 * value. Device stays null unless it is assigned after construction.
 */
package com.evrenia.oddcore;

import android.hardware.usb.UsbDevice;

public class OddException extends Exception {

    private static final long serialVersionUID = -8497704312575212729L;

    @SuppressWarnings({"unused", "PMD.CommentDefaultAccessModifier"})
    public OddReason reason;
    public String message = null;
    @SuppressWarnings({"unused", "PMD.CommentDefaultAccessModifier"})
    public int value = 0;
    public UsbDevice device = null;

    @SuppressWarnings("unused")
    public OddException() {
        reason = OddReason.Unknown;
    }

    @SuppressWarnings("unused")
    public OddException(final OddReason _reason) {
        reason = _reason;
    }

    @SuppressWarnings("unused")
    public OddException(final OddReason _reason, final String _message) {
        reason = _reason;
        message = _message;
    }

    /**
     * UsbMass.scsi uses this form to attach byte 5 of the REQUEST SENSE data, masked to 0 to 255,
     * to a Busy reason.
     */
    @SuppressWarnings({"unused", "PMD.CommentDefaultAccessModifier"})
    public OddException(final OddReason _reason, final int _val) {
        reason = _reason;
        value = _val;
    }

    public  enum OddReason {
        NotSupportDrive,
        DevicePermission,
        NoDrive,
        NotODD,
        OpenFail,
        AlreadyUsed,
        NoCDDASupport,
        NoDisc,
        NoCDDA,
        Loading,
        SCMS,
        Busy,
        NoSector,
        DiscError,
        DeviceError,
        CommandFail,
        Communication,
        Unknown,
        Parameter,
        File
    }


}
