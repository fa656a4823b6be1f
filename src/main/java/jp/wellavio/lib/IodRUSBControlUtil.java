/*
 * Adds device commands to the handle-holding base class. Each public method reads the inherited
 * hDev at call time, puts it first and passes the rest of its arguments in order to a static
 * native routine whose name is the method name with a rusb__ prefix. Open must have succeeded on
 * the same object beforehand, since a closed object passes 0. Every command also takes an int
 * array result, which the native side can write into because Java passes arrays by reference, and
 * which the caller reads after the call returns.
 */
package jp.wellavio.lib;

public class IodRUSBControlUtil extends IodRUSBControl {

	@Override
	protected void finalize() throws Throwable {
		// Only delegates, so the base finalizer still closes the handle when the object is
		// collected.
		super.finalize();
	}

	public int scsiTestUnitReady( final int timeout, final int[] result ) {
		// Needs no data buffer: besides the handle, only the timeout and the result array reach
		// the native call.
		return rusb__scsiTestUnitReady( hDev, timeout, result );
	}

    public int scsiRequestSense( final int timeout, final int[] result, final byte[] inqStr, final int allocationLength, final short controlByte ) {
		// inqStr is a caller-allocated buffer; nothing here sizes it or checks it against
		// allocationLength, and both go to the native routine as they are.
		return rusb__scsiRequestSense( hDev, timeout, result, inqStr, allocationLength, controlByte );
	}

    public int scsiInquiry( final int timeout, final int[] result, final byte[] inqStr, final int allocationLength, final short controlByte ) {
		// Takes the same argument shape as scsiRequestSense: the buffer, its allocationLength and
		// a short controlByte after the result array.
		return rusb__scsiInquiry( hDev, timeout, result, inqStr, allocationLength, controlByte );
	}

    public int scsiStartStopUnit( final int timeout, final int[] result, final short Immed, final short loEj, final short start ) {
		// The three short flags go to the native immed, loEj and start parameters in the same
		// order, with no range check on the Java side.
		return rusb__scsiStartStopUnit( hDev, timeout, result, Immed, loEj, start );
	}

    public int scsiPreventAllowMediumRemoval( final int timeout, final int[] result, final short prevent ) {
		// The single short prevent arrives in the native parameter declared as controlByte.
		return rusb__scsiPreventAllowMediumRemoval( hDev, timeout, result, prevent );
	}

    public int scsiReadCapacity( final int timeout, final int[] result, final byte[] outStr, final int allocationLength, final int lba,  final short pmi ) {
		// outStr is filled by whatever the native call writes; lba is an int and pmi a short, both
		// forwarded unchanged.
		return rusb__scsiReadCapacity( hDev, timeout, result, outStr, allocationLength, lba, pmi );
	}

    public int scsiRead10( final int timeout, final int[] result, final byte[] DO, final int lba, final int numOfTransferLength, final int len) {
		// DO is the caller's buffer for the transfer; its size is not checked here against
		// numOfTransferLength or len.
		return rusb__scsiRead10( hDev, timeout, result, DO, lba, numOfTransferLength, len );
	}

    public int scsiWrite10( final int timeout, final int[] result, final byte[] DI, final int lba, final int numOfTransferLength, final int len ) {
		// DI holds the caller's data for the transfer; as with scsiRead10, no size check is made
		// on the Java side.
		return rusb__scsiWrite10( hDev, timeout, result, DI, lba, numOfTransferLength, len );
	}

    public int scsiSynchronizeCache10( final int timeout, final int[] result, final int lba, final int numOfBlock, final short Immed, final short syncNv ) {
		return rusb__scsiSynchronizeCache10( hDev, timeout, result, lba, numOfBlock, Immed, syncNv );
	}

    public int scsiGetConfiguration( final int timeout, final int[] result, final byte[] outData, final int allocationLength, final int startingFeatureNumber, final short Rt, final int featureLength ) {
		// allocationLength lands in the native parameter named bufferLen, and featureLength lands
		// in the one named allocationLength.
		return rusb__scsiGetConfiguration( hDev, timeout, result, outData, allocationLength, startingFeatureNumber,  Rt, featureLength );
	}

    public int scsiReadDiscInformation( final int timeout, final int[] result, final byte[] outData, final int allocationLength, final int dataLen ) {
		// allocationLength is passed in the native bufferLen slot, right after the outData buffer
		// it describes.
		return rusb__scsiReadDiscInformation( hDev, timeout, result, outData, allocationLength, dataLen );
	}

    public int scsiReadTrackInformation( final int timeout, final int[] result, final byte[] outData, final int allocationLength, final short addressNumberType, final int addressNumber, final int dataLen ) {
		// allocationLength goes to the native bufferLen, while addressNumberType and addressNumber
		// fill the native numberType and trackSessionNumber slots.
		return rusb__scsiReadTrackInformation( hDev, timeout, result, outData, allocationLength, addressNumberType, addressNumber, dataLen );
	}

    public int scsiReserveTrack( final int timeout, final int[] result, final int reservationSize, final short unRes ) {
		// Takes no buffer; reservationSize is an int and unRes a short flag.
		return rusb__scsiReserveTrack( hDev, timeout, result, reservationSize, unRes );
	}

    public int scsiSendOpcInformation( final int timeout, final int[] result, final short doExec ) {
		// Only a short doExec travels with the handle, timeout and result array.
		return rusb__scsiSendOpcInformation( hDev, timeout, result, doExec );
	}

    public int scsiModeSelect10( final int timeout, final int[] result, final byte[] pageParam, final int piSF, final int pageParamLen ) {
		// pageParam is the outgoing buffer and pageParamLen its length, passed as the native's
		// last argument.
		return rusb__scsiModeSelect10( hDev, timeout, result, pageParam, piSF, pageParamLen );
	}

    public int scsiModeSense10( final int timeout, final int[] result, final byte[] pData, final int llbaa, final short pageCnt, final short subPageCnt, final int dataLen ) {
		// pData receives whatever the native call writes; dataLen is passed as the native's last
		// argument, parameterListLength.
		return rusb__scsiModeSense10( hDev, timeout, result, pData, llbaa, pageCnt, subPageCnt, dataLen );
	}

    public int scsiBlank( final int timeout, final int[] result, final int expectedTransferLength, final short immediate, final short startingAddress, final short reBlank ) {
		// Takes no buffer; the three short flags follow expectedTransferLength in the same order
		// as in the native declaration.
		return rusb__scsiBlank( hDev, timeout, result, expectedTransferLength, immediate, startingAddress, reBlank );
	}

    public int scsiGetPerformance( final int timeout, final int[] result, final byte[] booth, final int allocationLength, final short setting, final int startingLba, final int possibleValue, final short unLe ) {
		// booth is the output buffer, and allocationLength goes to the native bufferLen that
		// follows it.
		return rusb__scsiGetPerformance( hDev, timeout, result, booth, allocationLength, setting, startingLba, possibleValue, unLe );
	}

    public int scsiReadDvdStructure( final int timeout, final int[] result, final byte[] booth, final int allocationLength, final int format, final short address, final short layerNumber, final short lastNumber, final int dataLen ) {
		// allocationLength is passed as the native bufferLen for booth, followed by format, three
		// shorts and dataLen in order.
		return rusb__scsiReadDvdStructure( hDev, timeout, result, booth, allocationLength, format, address, layerNumber, lastNumber, dataLen );
	}

    public int scsiSetStreaming( final int timeout, final int[] result, final byte[] pageParam, final int preventRe, final int pageParamLen ) {
		return rusb__scsiSetStreaming( hDev, timeout, result, pageParam, preventRe, pageParamLen );
	}

    public int scsiSetCdSpeed( final int timeout, final int[] result, final short rotationControl, final int readSpeed, final int writeSpeed ) {
		// rotationControl is a short; readSpeed and writeSpeed are ints forwarded in that order.
		return rusb__scsiSetCdSpeed( hDev, timeout, result, rotationControl, readSpeed, writeSpeed );
	}

    public int scsiReadCd( final int timeout, final int[] result, final byte[] cdBlock, final int startLba, final int transferLen, final int sectorType, final short brRawData, final short brDapData, final short subChmode ) {
		// cdBlock is the caller's buffer; the three trailing shorts are forwarded in order to the
		// native's last three parameters.
		return rusb__scsiReadCd( hDev, timeout, result, cdBlock, startLba, transferLen, sectorType, brRawData, brDapData, subChmode );
	}

    public int scsiSendDvdStructure( final int timeout, final int[] result, final byte[] outData, final int parameterLength, final int format, final short createCheck ) {
		// parameterLength becomes the native bufferLen for outData, and createCheck becomes the
		// native layerNumber.
		return rusb__scsiSendDvdStructure( hDev, timeout, result, outData, parameterLength, format, createCheck );
	}


	/**
	 * Both checksum routines have no instance wrapper, so callers pass a handle, such as this
	 * object's hDev, themselves.
	 */
	public native static int rusb__dbgSumCal( final long hDev, final byte[] pInStream8Bit, final int size );
	
	public native static int rusb__dbgSumChk( final long hDev, final int timeout, final byte[] pInStream8bit, final int streamSize, final int[] scsires, final long expectedSum );

	/**
	 * The natives are public and static, so they can be called without an instance. They bind to
	 * the library loaded by the base class's static block, which has already run because a
	 * superclass is initialized before its subclass.
	 */
	public native static int rusb__scsiBlank( final long hDev, final int timeout, final int[] scsiresu, final int expectedTransferLength, final short immediate, final short startingAddress, final short reBlank );

	public native static int rusb__scsiGetConfiguration( final long hDev, final int timeout, final int[] result, final byte[] outData, final int bufferLen, final int startingFeatureNumber, final short bRt, final int allocationLength );

	public native static int rusb__scsiGetPerformance( final long hDev, final int timeout, final int[] result, final byte[] outData, final int bufferLen, final short _type, final int startingLba, final int possibleValues, final short unLe  );

	public native static int rusb__scsiInquiry( final long hDev, final int timeout, final int[] scsires, final byte[] inqStr, final int allocationLength, final short controlByte );

	public native static int rusb__scsiModeSelect10( final long hDev, final int timeout, final int[] result, final byte[] pageParam, final int parameterListLength, final int paramLen );

	public native static int rusb__scsiModeSense10( final long hDev, final int timeout, final int[] result, final byte[] pData, final int page, final short pageControl, final short subPage, final int parameterListLength );

	public native static int rusb__scsiPreventAllowMediumRemoval( final long hDev, final int timeout, final int[] scsires, final short controlByte );

	public native static int rusb__scsiRead10( final long hDev, final int timeout, final int[] scsires, final byte[] inqStr, final int start, final int allocationLength, final int controlByte );

	public native static int rusb__scsiReadCapacity( final long hDev, final int timeout, final int[] scsires, final byte[] outStr, final int lbaLen, final int addrLen, final short controlByte );

	public native static int rusb__scsiReadCd( final long hDev, final int timeout, final int[] result, final byte[] cdBlock, final int blockSize, final int startLba, final int transferLen, final short pageCnt, final short ctrlByte0, final short ctrlByte1 );

	public native static int rusb__scsiReadDiscInformation( final long hDev, final int timeout, final int[] result, final byte[] outData, final int bufferLen, final int controlByte1Length );

	public native static int rusb__scsiReadDvdStructure( final long hDev, final int timeout, final int[] result, final byte[] outData, final int bufferLen, final int format, final short ctrlByte6, final short ctrlByte7, final short ctrlByte9, final int parameterList );

	public native static int rusb__scsiReadTrackInformation( final long hDev, final int timeout, final int[] result, final byte[] outData, final int bufferLen, final short numberType, final int trackSessionNumber, final int maxLength );

	public native static int rusb__scsiRequestSense( final long hDev, final int timeout, final int[] scsires, final byte[] inqStr, final int allocationLength, final short controlByte );

	public native static int rusb__scsiReserveTrack( final long hDev, final int timeout, final int[] result, final int trackReservationByte1, final short trackReservationByte9 );

	public native static int rusb__scsiSendDvdStructure( final long hDev, final int timeout, final int[] result, final byte[] outData, final int bufferLen, final int format, final short layerNumber );

	public native static int rusb__scsiSendOpcInformation( final long hDev, final int timeout, final int[] result, final short trackReservationByte1 );

	public native static int rusb__scsiSetCdSpeed( final long hDev, final int timeout, final int[] result, final short typess, final int lbaLen, final int addrLen );

	public native static int rusb__scsiSetStreaming( final long hDev, final int timeout, final int[] result, final byte[] pageParam, final int parameterLen, final int dataLength );

	public native static int rusb__scsiStartStopUnit( final long hDev, final int timeout, final int[] scsires, final short immed, final short loEj, final short start );

	public native static int rusb__scsiSynchronizeCache10( final long hDev, final int timeout, final int[] scsires, final int lba, final int transferLong, final short length, final short subChnNo );

	public native static int rusb__scsiTestUnitReady( final long hDev, final int timeout, final int[] scsires );

	public native static int rusb__scsiWrite10( final long hDev, final int timeout, final int[] scsires, final byte[] outStr, final int start, final int allocationLength, final int controlByte );
}
