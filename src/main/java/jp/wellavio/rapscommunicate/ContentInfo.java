package jp.wellavio.rapscommunicate;

/**
 * コンテントタイプ定義.
 * 
 */
public class ContentInfo {
	/** Not Content */
	public static final int NOT_CONTENT = -1;
	/** Directory Content */
	public static final int CONTENT_TYPE_DIR = 0;
	/** Document Content */
	public static final int CONTENT_TYPE_DOC = 1;
	/** Image Content */
	public static final int CONTENT_TYPE_IMAGE = 2;
	/** Audio Content */
	public static final int CONTENT_TYPE_AUDIO = 3;
	/** Video Content */
	public static final int CONTENT_TYPE_VIDEO = 4;
	/** Excel Content */
	public static final int CONTENT_TYPE_EXCEL = 5;
	/** Word Content */
	public static final int CONTENT_TYPE_WORD = 6;
	/** PDF Content */
	public static final int CONTENT_TYPE_PDF = 7;
	/** Text Content */
	public static final int CONTENT_TYPE_TEXT = 8;
	/** PowerPoint Content */
	public static final int CONTENT_TYPE_POWERPOINT = 9;
	/** その他の Content */
	public static final int CONTENT_TYPE_OTHER = 99;

	/**
	 * コンテント判定.
	 * 
	 * Document Fileの場合は1、 画像の場合は2、音楽の場合は3、ビデオの場合は4、
	 * Excelの場合は5、Wordの場合は6、PDFの場合は7、テキストの場合は8、 PowerPointの場合は9、 それ以外の場合は99がセットされる。
	 * 
	 * @param filename
	 *            filename
	 * @return Content判定ステータス
	 * 
	 */
	public static int getContentType( final String filename ) {
		// Every branch below overwrites this, so this method never returns NOT_CONTENT or
		// CONTENT_TYPE_DIR.
		int ret = NOT_CONTENT;
		// getExt returns null for a null filename. compareToIgnoreCase(null) then throws
		// NullPointerException, so a null filename is not allowed. An empty extension matches
		// nothing and ends as CONTENT_TYPE_OTHER.
		String ext = getExt( filename );

		// document check
		if ( "html".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"htm".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			// All comparisons ignore case, so "INDEX.HTM" and "index.htm" both give
			// CONTENT_TYPE_DOC. The first matching branch wins.
			ret = CONTENT_TYPE_DOC;
		}
		else if ( "xls".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"xlsx".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			ret = CONTENT_TYPE_EXCEL;
		}
		else if ( "pdf".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			ret = CONTENT_TYPE_PDF;
		}
		else if ( "ppt".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"pptx".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			ret = CONTENT_TYPE_POWERPOINT;
		}
		else if ( "doc".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"rtf".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"docx".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			// "rtf" is grouped with the Word formats here. getMimeType gives it its own type,
			// text/rtf.
			ret = CONTENT_TYPE_WORD;
		}
		else if ( "txt".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			ret = CONTENT_TYPE_TEXT;
		}
		// image check
		else if ( "jpeg".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"jpg".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"gif".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"png".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"tif".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"bmp".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			// Image extensions are checked before video and audio. No extension appears in more
			// than one of these groups, so the order does not change any result.
			ret = CONTENT_TYPE_IMAGE;
		}
		// video check
		else if ( "3gp".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"mp4".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"m4v".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"mp4".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"mov".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"avi".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"divx".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"wmv".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"f4v".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"flv".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"mkv".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"mpg".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"mpeg".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"vod".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"xvid".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"ts".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"3g2".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"asf".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"asx".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"webm".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			// Only the part after the last dot is compared, so "clip.backup.mp4" is video and
			// "clip.mp4.bak" is not.
			ret = CONTENT_TYPE_VIDEO;
		}
		// audio check
		else if ( "m4a".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"m4b".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"aac".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"flac".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"mp3".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"mid".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"xmf".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"mxmf".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"rtttl".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"rtx".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"ota".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"imy".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"ogg".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"oga".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"wma".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"wav".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			// The audio group includes ringtone formats such as "rtttl", "ota" and "imy" alongside
			// ordinary music formats.
			ret = CONTENT_TYPE_AUDIO;
		}
		else {
			// Any extension not listed above, including none at all, lands here with the value 99.
			ret = CONTENT_TYPE_OTHER;
		}
		return ret;
	}

	/**
	 * Mime-Type取得.
	 * 
	 * @param filename
	 *            filename
	 * @return mimetype
	 */
	public static String getMimeType( final String filename ) {
		// The extension is taken the same way as in getContentType, so a null filename throws
		// NullPointerException here as well.
		String rtn;

		String ext = getExt( filename );

		if ( "xls".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "application/vnd.ms-excel"; //$NON-NLS-1$
		}
		else if ( "xlsx".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; //$NON-NLS-1$
		}
		else if ( "pdf".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "application/pdf"; //$NON-NLS-1$
		}
		else if ( "ppt".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "application/vnd.ms-powerpoint"; //$NON-NLS-1$
		}
		else if ( "pptx".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "application/vnd.openxmlformats-officedocument.presentationml.presentation"; //$NON-NLS-1$
		}
		else if ( "doc".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "application/msword"; //$NON-NLS-1$
		}
		else if ( "docx".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"; //$NON-NLS-1$
		}
		else if ( "rtf".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "text/rtf"; //$NON-NLS-1$
		}
		else if ( "html".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"htm".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "text/html"; //$NON-NLS-1$
		}
		else if ( "jpeg".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"jpg".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "image/jpeg"; //$NON-NLS-1$
		}
		else if ( "gif".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "image/gif"; //$NON-NLS-1$
		}
		else if ( "png".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "image/png"; //$NON-NLS-1$
		}
		else if ( "bmp".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "image/bmp"; //$NON-NLS-1$
		}
		else if ( "3gp".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "video/3gpp"; //$NON-NLS-1$
		}
		else if ( "3g2".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "video/3gpp2"; //$NON-NLS-1$
		}
		else if ( "m4v".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"f4v".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"flv".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"mp4".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"vod".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			// Several container extensions share video/mp4 here, while getContentType only reports
			// them as video.
			rtn = "video/mp4"; //$NON-NLS-1$
		}
		else if ( "mov".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "video/quicktime"; //$NON-NLS-1$
		}
		else if ( "mkv".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "video/x-matroska"; //$NON-NLS-1$
		}
		else if ( "mpeg".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"mpg".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"ts".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "video/mpeg"; //$NON-NLS-1$
		}
		else if ( "webm".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "video/webm"; //$NON-NLS-1$
		}
		else if ( "avi".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "video/avi"; //$NON-NLS-1$
		}
		else if ( "asf".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "video/x-ms-asf"; //$NON-NLS-1$
		}
		else if ( "asx".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "video/x-ms-asx"; //$NON-NLS-1$
		}
		else if ( "xvid".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "video/x-xvid"; //$NON-NLS-1$
		}
		else if ( "wmv".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "video/x-ms-wmv"; //$NON-NLS-1$
		}
		else if ( "m4a".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"m4b".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "audio/mp4"; //$NON-NLS-1$
		}
		else if ( "aac".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "audio/aac"; //$NON-NLS-1$
		}
		else if ( "flac".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "audio/x-flac"; //$NON-NLS-1$
		}
		else if ( "mp3".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "audio/mp3"; //$NON-NLS-1$
		}
		else if ( "wma".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "audio/wma"; //$NON-NLS-1$
		}
		else if ( "mid".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"xmf".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"mxmf".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"rtttl".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"rtx".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"ota".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			// Several ringtone and instrument formats are all reported as audio/midi.
			rtn = "audio/midi"; //$NON-NLS-1$
		}
		else if ( "imy".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "audio/imelody"; //$NON-NLS-1$
		}
		else if ( "ogg".compareToIgnoreCase( ext ) == 0 || //$NON-NLS-1$
				"oga".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "application/ogg"; //$NON-NLS-1$
		}
		else if ( "wav".compareToIgnoreCase( ext ) == 0 ) { //$NON-NLS-1$
			rtn = "audio/wav"; //$NON-NLS-1$
		}
		else {
			// Unknown extensions, and names with no extension, fall back to text/plain rather than
			// a binary type.
			rtn = "text/plain"; //$NON-NLS-1$
		}

		return rtn;
	}

	/**
	 * 拡張子取得.
	 * 
	 * @param strInFileName
	 *            file name
	 * @return ext file's extension
	 */
	public static String getExt( final String strInFileName ) {
		// Examples: "a.tar.gz" gives "gz", ".profile" gives "" because its only dot is at index 0,
		// "name." gives "", and "noext" gives "". Null gives null, and the case of the extension
		// is kept.
		String ret;
		if ( strInFileName == null ) {
			ret = null;
		}
		else if ( strInFileName.length() == 0 ) {
			ret = "";
		}
		else {
			int inIndex = strInFileName.lastIndexOf( "." ); //$NON-NLS-1$
			// A dot at index 0 marks a hidden name, not an extension. A dot at the last index
			// leaves nothing after it.
			if ( inIndex <= 0 || inIndex >= ( strInFileName.length() - 1 ) ) {
				ret = "";
			}
			else {
				ret = strInFileName.substring( inIndex + 1 );
			}
		}
		return ret;
	}

	/**
	 * get 4bit progress size.
	 * 
	 * @param nTotal
	 *            total packet size
	 * @param nCurrent
	 *            current packet size
	 * @return Transfer Manager packet size
	 */
	public static int[] get4ProgressSize( long nTotal , long nCurrent ) {
		// Index 0 holds the scaled total and index 1 the scaled current value.
		int nProgressRet[] = new int[2];
		// Both values are divided by 1000 together until each fits in an int, which roughly keeps
		// their ratio. Example: 5,000,000,000 and 2,500,000,000 become 5,000,000 and 2,500,000
		// after one pass.
		while ( nTotal > Integer.MAX_VALUE || nCurrent > Integer.MAX_VALUE ) {
			nTotal = nTotal / 1000;
			nCurrent = nCurrent / 1000;
		}
		nProgressRet[ 0 ] = (int)nTotal;
		nProgressRet[ 1 ] = (int)nCurrent;
		return nProgressRet;
	}
}
