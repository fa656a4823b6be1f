/*
 * Builds a RAPS getdir request that lists a remote folder. The long constructor turns paging,
 * search text, sort order and the wanted stat items into an option element. The short constructor
 * leaves those fields null, so getRequest then sends only the path. Search text is escaped into a
 * literal match wrapped in .* on both sides, and the scheme comes from the ShareData TLS switch.
 */
package jp.wellavio.rapscommunicate.communicate;

import android.util.Xml;

import java.io.StringWriter;

import jp.wellavio.rapscommunicate.ShareData;

import org.xmlpull.v1.XmlSerializer;

public class GetContentInfoRapsCommunicate extends RapsCommunicateBase{
	
	private String mHost;
	private String mPort;
	private String mSessionId;
	private String mPath;
	private String mIndex;
	private String mMaxnum;
	private String mRegex;
	private String mSort;
	private String mReverse;
	private String[] mStatitemlist;   
	/**
	 * Number of stat items; it stays 0 when the short constructor is used.
	 */
	private int nStatitemlistNum = 0;

	public GetContentInfoRapsCommunicate(String host, String port, String sessionId, String path, int _index, int _maxnum, String _regex, String _sort, boolean _bisReverse, String[] _statitemlist) {
		mHost = host;
		mPort = port;
		mSessionId = sessionId;
		mPath = path;
	    mIndex = Integer.toString(_index);
	    mMaxnum = Integer.toString(_maxnum);
	    // Backslash comes first so that the backslashes added for later characters are not escaped
	    // again. For example, a.b becomes a\.b; escaping the dot first would give a\.b and then
	    // a\\.b.
	    String aSERCH[] = {"\\",".","*","+","{","}","[","]","^","$","?","|","(",")"};
	    String strBefStr=_regex;
	    int nSchLeng = aSERCH.length;

	    // escape regex metacharacters in the search text
	    for(int l=0; l<nSchLeng; l++){
	    	// _regex must be non-null, since contains is called on it.
	    	if(strBefStr.contains(aSERCH[l])){
	    		strBefStr=strBefStr.replace(aSERCH[l], "\\" + aSERCH[l]);
	    	}
	    }
	    
	    // Wraps the escaped text so the pattern matches any string containing it; for example,
	    // a\.b gives .*a\.b.*.
	    mRegex = (strBefStr!="")?(".*"+strBefStr+".*"):".*";
	    mSort = _sort;
	    if(_bisReverse==true){
	    	mReverse = "true";
	    }else {
	    	mReverse = "false";
	    }
	    mStatitemlist = _statitemlist;
	    // _statitemlist must be non-null, since its length is read here.
	    nStatitemlistNum = mStatitemlist.length;
	    
	}

	public GetContentInfoRapsCommunicate(String host, String port, String sessionId, String path) {
		mHost = host;
		mPort = port;
		mSessionId = sessionId;
		mPath = path;
	}
	
	@Override
	protected String getRequest() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		try {
			serializer.setOutput(stringWriter);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "request");
			serializer.attribute("", "type", "getdir");
			serializer.attribute("", "session", mSessionId);
		    // The long constructor sets all four fields and the short one leaves them null, so
		    // this test chooses between the full form and the bare path form.
		    if( mRegex != null 
		    	 && mIndex != null 
		    	 && mSort != null 
		    	 && mReverse != null
		    	){
		    	serializer.startTag("", "option");
				serializer.attribute("", "index", mIndex);
				serializer.attribute("", "maxnum", mMaxnum);
				serializer.attribute("", "regex", mRegex);
				serializer.attribute("", "sort", mSort);
				serializer.attribute("", "reverse", mReverse);
		    	serializer.startTag("", "statitemlist");
		       	for(int j=0; j<nStatitemlistNum; j++){
		    	   // Only mtime items carry precision="0"; other names are written as bare text.
		    	   // For example, {"name","mtime"} gives <item>name</item><item
		    	   // precision="0">mtime</item>.
		    	   if(mStatitemlist[j].contentEquals("mtime")){
		    		   serializer.startTag("", "item");
		    		   serializer.attribute("", "precision", "0");
		    		   serializer.text(mStatitemlist[j]);
		    		   serializer.endTag("", "item");
		    	   }else{
		    		   serializer.startTag("", "item");
		    		   serializer.text(mStatitemlist[j]);
		    		   serializer.endTag("", "item");
		    	   }
		    	   
		       	}
		       	serializer.endTag("", "statitemlist");
		       	
		       	serializer.endTag("", "option");
		    }
			serializer.startTag("", "path");
			serializer.text("/" + mPath);
			serializer.endTag("", "path");
			serializer.endTag("", "request");
			serializer.endDocument();
			serializer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stringWriter.toString();		
	}

	@Override
	protected String getRequestParameter() {
		return null;
	}

	@Override
	protected String getRequestUrl() {
		boolean isSsl = ShareData.getInstance().getIsSSL();
		
		String url = isSsl?"https://":"http://";
		url += mHost + ":" + mPort + "/raps/api.cgi";
		
		return url;
	}

	@Override
	public String getHost() {
		return mHost;
	}

	@Override
	public int getPort() {
		// parseInt throws NumberFormatException on a non-numeric port.
		return Integer.parseInt(mPort);
	}

	@Override
	protected String getRequestHeader() {
		return "getdir";
	}
}
