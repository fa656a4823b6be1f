/*
 * Rotates ASCII letters by 13 places, keeping their case: a–m become n–z and back, and A–M become
 * N–Z and back. All other characters are unchanged, so applying it twice returns the input.
 */
package jp.wellavio.QRRev4C;

public class Rot13 {
	public static String main(String s)
	  {
        String return_str = "";
        String word = s;
        for (int n = 0 ; n < word.length() ; n++) {
        	int inum = word.charAt(n);
        	char ch;
        	// For example, 'a' (0x61) plus 13 becomes 'n', and 'z' (0x7a) minus 13 becomes 'm'.
        	if((inum  >= 0x61 && inum <= 0x6d) || (inum  >= 0x41 && inum <= 0x4d)){
        		ch = (char)(inum + 13);
        	}else if((inum  >= 0x6e && inum <= 0x7a) || (inum  >= 0x4e && inum <= 0x5a)){
        		ch = (char)(inum - 13);
        	}else{
        		ch = (char)inum; 
        	}
        	String tmp = ""+ch;
        	return_str = return_str + tmp;
        }
	   return return_str;
	  }
}
