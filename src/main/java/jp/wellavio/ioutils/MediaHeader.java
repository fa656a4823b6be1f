/*
 * Reads a track number from an audio file on disk by checking its first bytes for an MP4 signature
 * (size, 'ftyp', 'M4A'), then for a FLAC 'fLaC' marker. It then walks the matching metadata
 * layout: MP4 boxes down through moov, udta, meta and ilst to trkn, or FLAC metadata blocks to the
 * Vorbis comment block. The public method returns the track number, 0 when none is found or
 * neither signature matches, -1 for an empty name, and -2 when an exception is caught. The AAC
 * check runs first, so a file that passes it is never tested as FLAC.
 */
package jp.wellavio.ioutils;

import java.io.RandomAccessFile;
import java.util.ArrayList;

public class MediaHeader {
	public int ReadMediaTrackNumber( String fileName ) {
		int trackNumber = 0; 

		if( fileName.isEmpty() )	return( -1 );

		try {
			RandomAccessFile randomAccessFlie = new RandomAccessFile( fileName, "r");
			if( isMediaTypeAAC(randomAccessFlie) ) {
				trackNumber = ReadMediaTrackNumberAAC( randomAccessFlie );
			}
			else if( isMediaTypeFLAC(randomAccessFlie) ) {
				trackNumber = ReadMediaTrackNumberFLAC( randomAccessFlie );
			}
			randomAccessFlie.close();
		} catch( Exception e ) {
			return( -2 );
		}

		return( trackNumber );
	}

	private boolean isMediaTypeAAC( RandomAccessFile file )
	{
		byte buffer[] = new byte[16];
		byte aacSign[] = new byte[]{0,0,0,0x20,'f','t','y','p','M','4','A'};
	    boolean isAAC = true; 

		if( file != null ) {
			try {
			   	file.seek(0);
			   	if( 11 < file.read(buffer, 0, 16) )	{
					for( int idx = 0; idx < 11; idx ++ ) {
						if( aacSign[idx] != buffer[idx] ) {
						    isAAC = false; 
						    break;
						}
					}
			   	}
			} catch( Exception e ) {
			    isAAC = false; 
			}
		}

	    return( isAAC );
	}

	private boolean isMediaTypeFLAC( RandomAccessFile file )
	{
		byte buffer[] = new byte[16];
		byte flacSign[] = new byte[]{'f','L','a','C'};
	    boolean isFLAC = true; 

		if( file != null ) {
			try {
			   	file.seek(0);
			   	if( 4 < file.read(buffer, 0, 16) )	{
					for( int idx = 0; idx < 4; idx ++ ) {
						if( flacSign[idx] != buffer[idx] ) {
							isFLAC = false; 
						    break;
						}
					}
			   	}
			} catch( Exception e ) {
				isFLAC = false; 
			}
		}

	    return( isFLAC );
	}

	private int ReadMediaTrackNumberAAC( RandomAccessFile file ) {
		int trackNumber = 0;
		byte[] buffer = new byte[4096];
		byte[] moovAtom = new byte[]{'m','o','o','v'};
		byte[] udtaAtom = new byte[]{'u','d','t','a'};
		byte[] metaAtom = new byte[]{'m','e','t','a'};
		byte[] ilstAtom = new byte[]{'i','l','s','t'};
		byte[] trknAtom = new byte[]{'t','r','k','n'};

	    if( file != null ) {
		    try {
		    	file.seek(0);
		       	if( 8 == file.read(buffer, 0, 8) )	{
			    	// Big-endian 32-bit box size built from unsigned bytes. For example, 00 00 00
			    	// 20 gives 32, so the next box header is read at offset 32. moov is only
			    	// looked for in the box straight after this first one.
			    	int atomSize = ((0x000000ff & ((int)(short)buffer[0])) << 24) +
			    				   ((0x000000ff & ((int)(short)buffer[1])) << 16) + 
			    				   ((0x000000ff & ((int)(short)buffer[2])) << 8) + 
			    				   ((0x000000ff & ((int)(short)buffer[3])) << 0);
		           	int rdOffPtr = atomSize;

				   	file.seek(rdOffPtr);
				   	if( 8 == file.read(buffer, 0, 8) ) {
				    	// moovコンテナのサイズを検出
				    	atomSize = ((0x000000ff & ((int)(short)buffer[0])) << 24) +	
				    					    			   ((0x000000ff & ((int)(short)buffer[1])) << 16) + 
				    					    			   ((0x000000ff & ((int)(short)buffer[2])) << 8) + 
				    					    			   ((0x000000ff & ((int)(short)buffer[3])) << 0);

				    	// BOXのシグネチャが'moov'か調べる
				    	boolean isMoov = true;
				    	for( int idx=0; idx < 4; idx ++) {
				    		if( moovAtom[idx] != buffer[idx+4] ) {
				    			isMoov = false;
				    			break;
				    		}
				    	}

				    	// 'moov' atom見つかったらトラックナンバーを調べる
				    	if( isMoov )
				    	{
				    		// searchSize becomes the absolute end offset of the moov box, so the
				    		// walk never reads past it.
				    		int searchSize = rdOffPtr;
				    		searchSize += atomSize;
				    		rdOffPtr += 8;	// 'moov' errase header

				    		// Boxes of interest advance the pointer only past their header, which
				    		// descends into their children. Any other box, including one that
				    		// matches only its first letter, advances by its whole size, which
				    		// skips it.
				    		while( searchSize > rdOffPtr ) {

				    			boolean depFound = true;

				    			file.seek(rdOffPtr);
				    			if( 8 != file.read(buffer, 0, 8) )	break;

				    			// threck atomのデータサイズを検出する
				    			atomSize = ((0x000000ff & ((int)(short)buffer[0])) << 24) +	
				    					   ((0x000000ff & ((int)(short)buffer[1])) << 16) + 
				    					   ((0x000000ff & ((int)(short)buffer[2])) << 8) + 
				    					   ((0x000000ff & ((int)(short)buffer[3])) << 0);
				    			// 対象外のBOXはBOX全体を飛ばす
				    			int atomSleepSize = atomSize;

				    			// atomのサイズがわかったのでatomをたどる時にずらすオフセットパタンを設定
				    			if( udtaAtom[0] == buffer[4] ) {
					    	    	for( int idx=1; idx < 4; idx ++ ) {
					    	    		if( udtaAtom[idx] != buffer[idx+4] ) {
					    	    			depFound = false;
					    	    			break;
					    	    		}
					    	    	}
					    	    	if( depFound )	atomSleepSize = 8;
					    	    }
				    			else if( metaAtom[0] == buffer[4] ) {
				    				for( int idx=1; idx < 4; idx ++ ) {
						    	    	if( metaAtom[idx] != buffer[idx+4] ) {
						    	    		depFound = false;
						    	    		break;
						    	    	}
						    	    }
				    				// meta advances 12 bytes: the 8-byte box header plus the 4
				    				// version/flags bytes that the MP4 format puts before meta's
				    				// children.
				    				if( depFound )	atomSleepSize = 12;
						    	}
				    			else if( ilstAtom[0] == buffer[4] ) {
				    				for( int idx=1; idx < 4; idx ++ ) {
						    	    	if( ilstAtom[idx] != buffer[idx+4] ) {
						    	    		depFound = false;
						    	    		break;
						    	    	}
						    	    }
				    				if( depFound )	atomSleepSize = 8;
						    	}
				    			else if( trknAtom[0] == buffer[4] ) {
				    				for( int idx=1; idx < 4; idx ++ ) {
						    	    	if( trknAtom[idx] != buffer[idx+4] ) {
						    	    		depFound = false;
						    	    		break;
						    	    	}
						    	    }
				    				if( depFound ) {
				    					file.seek(rdOffPtr);
								    	// The whole trkn box must be read in one call. Byte 27
								    	// from the box start is taken as an unsigned value, so the
								    	// result is always in 0–255.
								    	if( atomSize == file.read(buffer, 0, atomSize > 4096 ? 4096 : atomSize) ) {
								    		// 対象のアトムはtrknアトム
								    		trackNumber = 0x000000ff & ((int)(short)buffer[27]);
								    		break;
							    		}
				    				}
				    			}

					    		// A zero-sized box would leave rdOffPtr unchanged and loop
					    		// forever, so the walk stops instead.
					    		if( atomSleepSize == 0 )	break;
					    		rdOffPtr += atomSleepSize;
					    	}
				    	}
					}
			    }
		    } catch( Exception e ) {
				trackNumber = -2;
		    }
	    }
		
		return( trackNumber );
	}

	private int ReadMediaTrackNumberFLAC( RandomAccessFile file ) {
		int trackNumber = 0;
		byte[] buffer = new byte[4096];

	    if( file != null ) {
		    try {
		    	int offPtr = 0;
		    	file.seek(0);
		    	long tagLength = 0;
		       	// Only the first 4096 bytes are scanned, and a shorter read leaves the track
		       	// number at 0.
		       	if( 4096 == file.read(buffer, 0, 4096) )	{
		       		// Skips the 4-byte marker. Each metadata block header is one byte holding the
		       		// last-block flag (top bit) and the block type (low 7 bits), followed by a
		       		// 3-byte big-endian length. Type 4 is the Vorbis comment block.
		       		offPtr = 4;
		       		while( offPtr < 4096 ) {
		       			if( (buffer[offPtr++] & 0x7f ) == 4 ) {
		       				// 24-bit big-endian length: bytes 00 01 20 give 288. A block that runs
		       				// past the 4096-byte buffer makes arraycopy throw, which gives -2.
		       				tagLength = (((short)(buffer[offPtr++]) & 0x00ff) << 16) +
		       						    (((short)(buffer[offPtr++]) & 0x00ff) << 8) + 
		       						    ( (short)(buffer[offPtr++]) & 0x00ff );
		       				byte[] vtag = new byte[(int)tagLength+1];
		       				vtag[(int)tagLength] = 0;

		       				System.arraycopy( buffer, offPtr, vtag, 0, (int)tagLength );

		       				ArrayList<String> Vcomment = new ArrayList<String>();
		       				int vtagOffPtr = 0;
		       				// Vorbis comment integers are little-endian. A vendor length of 0D 00
		       				// 00 00 is 13, so the comment count is read at offset 4 + 13 = 17.
		       				long vcl = (((long)(vtag[vtagOffPtr++] & 0xff))) + 
									   (((long)(vtag[vtagOffPtr++] & 0xff)) << 8) + 
									   (((long)(vtag[vtagOffPtr++] & 0xff)) << 16) +
									   (((long)(vtag[vtagOffPtr++] & 0xff)) << 24);

				       				vtagOffPtr = 4 + (int)vcl;
				       				vcl = (((long)(vtag[vtagOffPtr++] & 0xff))) + 
									   (((long)(vtag[vtagOffPtr++] & 0xff)) << 8) + 
									   (((long)(vtag[vtagOffPtr++] & 0xff)) << 16) +
									   (((long)(vtag[vtagOffPtr++] & 0xff)) << 24);

		       				// Each comment is a 4-byte little-endian length followed by that many
		       				// bytes. The bytes are decoded with the platform default charset and
		       				// upper-cased, so the field name matches in any case.
		       				while( vtagOffPtr < (int)tagLength ) {
		       					// /comment long読み込み
		       					long vl = (((long)(vtag[vtagOffPtr++] & 0xff))) + 
										  (((long)(vtag[vtagOffPtr++] & 0xff)) << 8) + 
										  (((long)(vtag[vtagOffPtr++] & 0xff)) << 16) +
										  (((long)(vtag[vtagOffPtr++] & 0xff)) << 24);

		       					byte[] vcmment = new byte[(int)vl];
		       					System.arraycopy( vtag, vtagOffPtr, vcmment, 0, (int)vl );
		       					vtagOffPtr += (int)vl;
		       					Vcomment.add( new String(vcmment).toUpperCase() );

		       					// Stops once the declared comment count has been collected, even
		       					// if bytes remain in the block.
		       					if( (int)vcl <= Vcomment.size() )	break;
		       				}

		       				for( int idx = 0; idx < Vcomment.size(); idx++ ) {
		       					if( Vcomment.get(idx).indexOf("TRACKNUMBER=") != -1 ) {
		       						// A later matching comment overwrites an earlier one. The text
		       						// after the first '=' must parse as a plain integer, or
		       						// parseInt throws and the result is -2.
		       						trackNumber = Integer.parseInt(Vcomment.get(idx).split("=")[1]);
		       					}
		       				}

		       				// The scan ends at the comment block whether or not a track number was
		       				// found.
		       				break;
		       			}
	       				// Stop after the last metadata block.
	       				if( (buffer[offPtr-1] & 0x80) != 0 )	break;
	       				// For any other block, read its length and jump over its body to the next
	       				// block header.
	       				tagLength = (((short)(buffer[offPtr++]) & 0x00ff) << 16) +
	       						    (((short)(buffer[offPtr++]) & 0x00ff) << 8) + 
	       						    ( (short)(buffer[offPtr++]) & 0x00ff );
	       				offPtr += (int)tagLength;
		       		}
		    	}
			} catch( Exception e ) {
				// Any read, array-bounds or parse failure in the walk above ends here as -2.
				trackNumber = -2;
			}
	    }
		
		return( trackNumber );
	}
}
