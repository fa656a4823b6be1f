/*
 * Wraps a native USB library behind an object that holds one device handle. The static block loads
 * the library, and open stores the handle from rusb_open in hDev. Each instance method then passes
 * that handle, with its own arguments, to the matching static native routine. The handle lasts
 * until close succeeds or the object is collected, and a subclass reads the same field for its own
 * native calls.
 */
package jp.wellavio.lib;

public class IodRUSBControl {
	static {
		// Runs once, when the class is initialized, before any native method can be called; if the
		// library cannot be found, the initialization throws UnsatisfiedLinkError.
		System.loadLibrary("IodRUSBControl");
	}

	/**
	 * Native device handle, where 0 means no device is open; each wrapper passes it unchanged, so
	 * calls made before open or after close hand 0 to the native side.
	 */
	protected long hDev = 0;

	@Override
	protected void finalize() throws Throwable {
		// Releases the handle when the object is collected, in case close was never called.
		close();

		super.finalize();
	}

	public int open( final String usbfsName ) {
		// Opens only when no handle is held, so a second open with another usbfsName keeps the
		// first device; the result is 1 when a handle is held afterwards, and 0 when rusb_open
		// returned 0.
		if (0 == hDev) {
			hDev = rusb_open( usbfsName );
		}
		return ( 0 != hDev ) ? 1 : 0;
	}

	public int close() {
		// Forgets the handle only when rusb_close returns 0; the result is 1 while a handle is
		// still held, so 0 means closed, the reverse of open's result.
		if( (0 != hDev) && (0 == rusb_close( hDev )) ) {
			hDev = 0;
		}
		return ( 0 != hDev ) ? 1 : 0;
	}

	public int bulk_write( final int endpoint, final byte[] data, final int start, final int len ) {
		return rusb_bulk_write( hDev, endpoint, data, start, len );
	}

	public int bulk_read( final int endpoint, final byte[] data, final int start, final int len ) {
		return rusb_bulk_read( hDev, endpoint, data, start, len );
	}

	public int control_msg( final int requesttype, final int request, final int value, final int index, final byte[] bytes, final int size, final int timeout ) {
		return rusb_control_msg( hDev, requesttype, request, value, index, bytes, size, timeout );
	}

	public int get_string_simple( final int index, final byte[] buf, final int buflen ) {
		return rusb_get_string_simple( hDev, index, buf, buflen );
	}

	public int clear_halt( final int ep ) {
		return rusb_clear_halt( hDev, ep );
	}

	public  int CheckConnection( final int length, final int timeout ) {
		return rusb_CheckConnection( hDev, length, timeout );
	}

	public int GetRecommendedTimeout( final int forward, final byte[] pOutStream8bit ) {
		return rusb_GetRecommendedTimeout( hDev, forward, pOutStream8bit );
	}
	
	public native static int rusb_CheckConnection( final long hDev, final int length, final int timeout );
	
	public native static int rusb_GetRecommendedTimeout( final long hDev , final int forward, final byte[] pOutStream8bit);
	
	public native static int rusb__ctrl( final long hDev, final int cmd, final byte[] pInStream8bit, final int inOffset, final byte[] pOutStream8bit, final int forward, final int timeout );
	
	public native static int rusb_bulk_read( final long ud, final int out_ep, final byte[] bndata, final int size, final int timeout );
	public native static int rusb_bulk_write( final long ud, final int out_ep, final byte[] bndata, final int size, final int timeout );

	public native static int rusb_clear_halt( final long ud, final int out_ep );

	public native static int rusb_close( final long ud );

	public native static int rusb_control_msg( final long ud, final int ctrltype, final int key, int request, final int es, final byte[] bndata, final int size, int timeout );

	public native static int rusb_get_string_simple( final long ud, final int index, final byte[] bndata, final int size );

	public native static int rusb_init();

	public native static long rusb_open( final String device );

	public native static int rusb_term();
}
