/*
 * Orders lists of TrackData for display and derives index headings using a Japanese Collator. Each
 * element first gets a SortInfo built from the field chosen by the Order. A leading "The "/"A " is
 * stripped, and the text is classed into a SortBlock by its first character. TrackDataComparator
 * then orders by block, and within a block by collation key. Letters get extra case handling. Both
 * sort methods attach SortInfo before Collections.sort and clear it afterwards. The comparator
 * dereferences it, so it needs that order of steps. InitialCharacter maps a string to a kana-row
 * or A–Z heading, or '#'. prefixSearch finds the first list position whose field starts with a
 * typed key.
 */
package com.evrenia.cdcreater.data;

import android.text.TextUtils;
import android.util.Log;

import java.text.CollationKey;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TrackDataSorter {
	public static class SortInfo {
		/**
		 * Picks the source text for the order. Kana orders prefer user-entered kana, then card
		 * kana, then the raw field, as decided by the getStringSortBy helpers.
		 */
		public SortInfo(TrackData pTrack, Order pSortOrder) {
			switch (pSortOrder) {
				case Artist:
					mOrig = pTrack.Artist;
					// "<unknown>" in any case becomes empty, which GetSortBlock classes as Etc,
					// the last block, so such artists sort after all others.
					if (mOrig.equalsIgnoreCase("<unknown>"))
						mOrig = "";
					break;
				case Album:
					mOrig = pTrack.Album;
					break;
				case Kana:
					mOrig = getStringSortByKana(pTrack.Kana, pTrack.userInputKana, pTrack.Album);
					break;
				case ArtistKana:
					mOrig = getStringSortByArtistKana(pTrack.CDJorunalArtistKana,
							pTrack.UserArtistKana, pTrack.Artist);
					break;
				case BurnArtistKana:
					mOrig = getStringSortByArtistKana(pTrack.CDJorunalArtistKana,
							pTrack.UserArtistKana, pTrack.AlbumArtist);
					break;
                case TitleKana:
                    mOrig = getStringSortByArtistKana(pTrack.CDJorunalTitleKana,
                            pTrack.UserTitleKana, pTrack.Title);
                    break;
				case Title:
				default:
					mOrig = pTrack.Title;
					break;
			}
			// Block and key both come from the trimmed text, so "The Beatles" sorts and groups as
			// "Beatles".
			mTrimmed = TrimHead(mOrig);
			
			mSortBlock = GetSortBlock(mTrimmed);

			mSortKey = mCollation.getCollationKey(mTrimmed);
		}
		
		public SortInfo(String pStr) {
			mOrig = pStr;
			mTrimmed = TrimHead(mOrig);
			mSortBlock = GetSortBlock(mTrimmed);

			mSortKey = mCollation.getCollationKey(mTrimmed);
		}

		private SortBlock mSortBlock;
		private CollationKey mSortKey;
		private String mOrig;
		private String mTrimmed;
	};
	
	
	/**
	 * One shared collator produces every key here; keys from it are only comparable with other
	 * keys from it.
	 */
	static private Collator mCollation = Collator.getInstance(Locale.JAPANESE);

	/**
	 * Row boundary keys. InitialCharacter puts a string into the row before the first boundary it
	 * is below.
	 */
	private static CollationKey mCharKA = mCollation.getCollationKey("か");
	private static CollationKey mCharSA = mCollation.getCollationKey("さ");
	private static CollationKey mCharTA = mCollation.getCollationKey("た");
	private static CollationKey mCharNA = mCollation.getCollationKey("な");
	private static CollationKey mCharHA = mCollation.getCollationKey("は");
	private static CollationKey mCharMA = mCollation.getCollationKey("ま");
	private static CollationKey mCharYA = mCollation.getCollationKey("ゃ");
	private static CollationKey mCharRA = mCollation.getCollationKey("ら");
	private static CollationKey mCharWA = mCollation.getCollationKey("ゎ");

	/**
	 * Letter boundaries start at b, because anything below b falls under A.
	 */
	private static CollationKey mCharB = mCollation.getCollationKey("b");
	private static CollationKey mCharC = mCollation.getCollationKey("c");
	private static CollationKey mCharD = mCollation.getCollationKey("d");
	private static CollationKey mCharE = mCollation.getCollationKey("e");
	private static CollationKey mCharF = mCollation.getCollationKey("f");
	private static CollationKey mCharG = mCollation.getCollationKey("g");
	private static CollationKey mCharH = mCollation.getCollationKey("h");
	private static CollationKey mCharI = mCollation.getCollationKey("i");
	private static CollationKey mCharJ = mCollation.getCollationKey("j");
	private static CollationKey mCharK = mCollation.getCollationKey("k");
	private static CollationKey mCharL = mCollation.getCollationKey("l");
	private static CollationKey mCharM = mCollation.getCollationKey("m");
	private static CollationKey mCharN = mCollation.getCollationKey("n");
	private static CollationKey mCharO = mCollation.getCollationKey("o");
	private static CollationKey mCharP = mCollation.getCollationKey("p");
	private static CollationKey mCharQ = mCollation.getCollationKey("q");
	private static CollationKey mCharR = mCollation.getCollationKey("r");
	private static CollationKey mCharS = mCollation.getCollationKey("s");
	private static CollationKey mCharT = mCollation.getCollationKey("t");
	private static CollationKey mCharU = mCollation.getCollationKey("u");
	private static CollationKey mCharV = mCollation.getCollationKey("v");
	private static CollationKey mCharW = mCollation.getCollationKey("w");
	private static CollationKey mCharX = mCollation.getCollationKey("x");
	private static CollationKey mCharY = mCollation.getCollationKey("y");
	private static CollationKey mCharZ = mCollation.getCollationKey("z");
	
	/**
	 * Declaration order matters: the comparator uses the ordinal to order different blocks, giving
	 * kana, letters (by width and case), symbols, kanji, then Etc.
	 */
	public enum SortBlock {
		HiraKana,
		AlphabetUppercaseZenkaku,
		AlphabetUppercaseHankaku,
		AlphabetLowercaseZenkaku,
		AlphabetLowercaseHankaku,
		Symbol,
		Kanji,
		Etc;
		
		public boolean isAlphabet() {
			switch (this) {
			case AlphabetUppercaseZenkaku:
			case AlphabetUppercaseHankaku:
			case AlphabetLowercaseZenkaku:
			case AlphabetLowercaseHankaku:
				return true;
			default:
				return false;			
			}
		}
	};
	
	public enum Order {
		Title,
		Artist,
		Album,
		Kana,
		ArtistKana,
		TitleKana,
		BurnArtistKana
	};
	
	/**
	 * Any exception while building keys or sorting is caught and ignored.
	 */
	public static void sort(List<TrackData> pTracks, Order pSortOrder) {
		try {
			for (TrackData track:pTracks) {
				SortInfo sortInfo = new SortInfo(track, pSortOrder);
				track.SortInfo = sortInfo;
			}
			Collections.sort(pTracks, new TrackDataComparator());
			for (TrackData track:pTracks) {
				// Clearing releases the per-sort keys so a stale SortInfo is never reused by a
				// later sort with a different order.
				track.SortInfo = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Orders newest release first, with equal dates falling back to album order; an empty or null
	 * list returns at once.
	 */
	public static void sortByReleaseDate(List<TrackData> pTracks) {
		if (pTracks == null || pTracks.size() <= 0)
			return;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        final TrackDataComparator trackDataComparator = new TrackDataComparator();
		for (TrackData track:pTracks) {
			// Album keys are built so that ties and undated tracks can use the normal comparator.
			SortInfo sortInfo = new SortInfo(track, Order.Album);
			track.SortInfo = sortInfo;
			try {
				StringBuilder sb = new StringBuilder();
				// Empty, "-1" and "-2" are treated as no date and get a fixed value, which sorts
				// after any later real date.
				if (TextUtils.isEmpty(track.ReleaseDate) || track.ReleaseDate.equals("-2")
						|| track.ReleaseDate.equals("-1")) {
					sb.append("18881231");
				} else {
					// Pads partial dates to yyyyMMdd: "2005" becomes "20050101" and "200507"
					// becomes "20050701"; other lengths are parsed as given.
					if (track.ReleaseDate.length() == 4) {
						sb.append(track.ReleaseDate);
						sb.append("0101");
					} else if (track.ReleaseDate.length() == 6) {
						sb.append(track.ReleaseDate);
						sb.append("01");
					} else {
						sb.append(track.ReleaseDate);
					}
				}
				track.ReleaseDateTime = formatter.parse(sb.toString());
			} catch (Exception e) {
				Log.e("Sort", "parse " + e);
			}
		}
		Collections.sort(pTracks, new Comparator<TrackData>() {
            @Override
            public int compare(TrackData track1, TrackData track2) {
                // Tracks without a date sort last, ordered among themselves by album.
                if (track1.ReleaseDateTime == null
                        || track2.ReleaseDateTime == null) {
                    if (track1.ReleaseDateTime != null)
                        return -1;
                    if (track2.ReleaseDateTime != null)
                        return 1;
                    return trackDataComparator.compare(track1, track2);
                }
                // Operands are reversed to get descending order: a later date returns a negative
                // value and comes first.
                int compare = track2.ReleaseDateTime.compareTo(track1.ReleaseDateTime);
                if (compare == 0) {
                    compare = trackDataComparator.compare(track1, track2);
                }
                return compare;
            }
        });
        for (TrackData track:pTracks) {
            track.SortInfo = null;
        }
	}
	
    /**
     * Needs SortInfo set on both tracks, otherwise it throws a NullPointerException.
     */
    private static class TrackDataComparator implements Comparator<TrackData> 
    {

        @Override
        public int compare(TrackData pTrack0, TrackData pTrack1) {
        	SortInfo sIn0 = pTrack0.SortInfo;
        	SortInfo sIn1 = pTrack1.SortInfo;
        	int result = 0;
        	
        	SortBlock b0 = sIn0.mSortBlock;
        	SortBlock b1 = sIn1.mSortBlock;
        	
        	// If either side is not a letter, different blocks decide by enum order: for example
        	// "さくら" (HiraKana) comes before "Abc" (AlphabetUppercaseHankaku). The same block
        	// decides by collation key.
        	if (!b0.isAlphabet() || !b1.isAlphabet()) {
        		if (b0 == b1)
                	result = sIn0.mSortKey.compareTo(sIn1.mSortKey);
    			else
    				result = b0.compareTo(b1);
        	} else {
	    		// Lower-casing lets "abc" and "ABC" compare as equal, so the block order, with
	    		// uppercase before lowercase, decides between them.
	    		String t0 = sIn0.mTrimmed.toLowerCase();
	    		String t1 = sIn1.mTrimmed.toLowerCase();
	    		CollationKey lc0 = mCollation.getCollationKey(t0);
	    		CollationKey lc1 = mCollation.getCollationKey(t1);
	    		result = lc0.compareTo(lc1);
	    			
	    		// Case-insensitively equal letters are ordered by block, otherwise by the original key
	    		if ((0 == result) && (b0 != b1))
	    			result = b0.compareTo(b1);
	    		else
	    			result = sIn0.mSortKey.compareTo(sIn1.mSortKey);
        	}
        	
            return result;
        }
    }
	
	//	Classifies pSrc by the block of its first character
	public static SortBlock GetSortBlock(String pSrc)
	{
		// Empty text, including an artist cleared from "<unknown>", is classed as Etc.
		if (pSrc.length() == 0)
			return SortBlock.Etc;
		
		char c = pSrc.charAt(0);
		Character.UnicodeBlock uc = Character.UnicodeBlock.of(c);
		if (uc == Character.UnicodeBlock.HIRAGANA)
			return SortBlock.HiraKana;
		else if (uc == Character.UnicodeBlock.KATAKANA)
			return SortBlock.HiraKana;
		else if ((c >= '\uFF66') && (c <= '\uFF9D')) // カタカナ　など
			return SortBlock.HiraKana;
		else if ((c >= '\uFF21') && (c <= '\uFF3a')) // Ａ〜Ｚ
			return SortBlock.AlphabetUppercaseZenkaku;
		else if ((c >= (char)65) && (c <= ('Z'))) // A〜Z
			return SortBlock.AlphabetUppercaseHankaku;
		else if ((c >= '\uFF41') && (c <= ('\uFF5a'))) // 　ａ〜ｚ
			return SortBlock.AlphabetLowercaseZenkaku;
		else if ((c >= (char)97) && (c <= ('z'))) // a〜z
			return SortBlock.AlphabetLowercaseHankaku;
		else if (uc == Character.UnicodeBlock.BASIC_LATIN)
			return SortBlock.Symbol;
		else if (uc == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) // 半角カナ記号　など
			return SortBlock.Symbol;
		else
			return SortBlock.Kanji;
	}

    /**
     * The track's Kana is passed as card and userInputKana as Kana. A letter or kana album uses
     * the user kana if given, else the album itself. Any other album tries user kana, then card,
     * then the album: for example "東京" with no user kana and card "とうきょう" gives "とうきょう".
     */
    public static String getStringSortByKana(String card, String Kana, String album) {
        String string;
        if (GetSortBlock(album).isAlphabet() || GetSortBlock(album) == SortBlock.HiraKana) {
            if (TextUtils.isEmpty(Kana)) {
                string = album;
            } else {
                string = Kana;
            }
        } else {
            if (TextUtils.isEmpty(Kana)) {
                if (TextUtils.isEmpty(card)) {
                    string = album;
                } else {
                    string = card;
                }
            } else {
                string = Kana;
            }
        }
        return string;
    }

    /**
     * Same choice as getStringSortByKana, except that a card value of "-1" or "-2" counts as
     * absent and the title is used instead.
     */
    public static String getStringSortByArtistKana(String card, String Kana, String title) {
        String string;
        if (GetSortBlock(title).isAlphabet() || GetSortBlock(title) == SortBlock.HiraKana) {
            if (TextUtils.isEmpty(Kana)) {
                string = title;
            } else {
                string = Kana;
            }
        }
        else {
            if (TextUtils.isEmpty(Kana)) {
                if (!TextUtils.isEmpty(card) && !card.equals("-1")
                        && !card.equals("-2")) {
                    string = card;
                } else {
                    string = title;
                }
            } else {
                string = Kana;
            }
        }
        return string;
    }

	/**
	 * Gives the index heading for a string after stripping articles: "The Beatles" gives 'B', and
	 * "さくら" is not below さ but is below た, giving 'さ'.
	 */
	public static char InitialCharacter(String pStr) {
		try {
			String s = pStr;
			s = TrimHead(s);
			SortBlock b = GetSortBlock(s);
			if (b == SortBlock.HiraKana) {
				CollationKey lc = mCollation.getCollationKey(s);
				
				if (lc.compareTo(mCharKA) < 0)
					return 'あ';
				else if (lc.compareTo(mCharSA) < 0)
					return 'か';
				else if (lc.compareTo(mCharTA) < 0)
					return 'さ';
				else if (lc.compareTo(mCharNA) < 0)
					return 'た';
				else if (lc.compareTo(mCharHA) < 0)
					return 'な';
				else if (lc.compareTo(mCharMA) < 0)
					return 'は';
				else if (lc.compareTo(mCharYA) < 0)
					return 'ま';
				else if (lc.compareTo(mCharRA) < 0)
					return 'や';
				else if (lc.compareTo(mCharWA) < 0)
					return 'ら';
				else
					return 'わ';
			} else if (b.isAlphabet()) {
				CollationKey lc = mCollation.getCollationKey(s);

				if (lc.compareTo(mCharB) < 0)
					return 'A';
				else if (lc.compareTo(mCharC) < 0)
					return 'B';
				else if (lc.compareTo(mCharD) < 0)
					return 'C';
				else if (lc.compareTo(mCharE) < 0)
					return 'D';
				else if (lc.compareTo(mCharF) < 0)
					return 'E';
				else if (lc.compareTo(mCharG) < 0)
					return 'F';
				else if (lc.compareTo(mCharH) < 0)
					return 'G';
				else if (lc.compareTo(mCharI) < 0)
					return 'H';
				else if (lc.compareTo(mCharJ) < 0)
					return 'I';
				else if (lc.compareTo(mCharK) < 0)
					return 'J';
				else if (lc.compareTo(mCharL) < 0)
					return 'K';
				else if (lc.compareTo(mCharM) < 0)
					return 'L';
				else if (lc.compareTo(mCharN) < 0)
					return 'M';
				else if (lc.compareTo(mCharO) < 0)
					return 'N';
				else if (lc.compareTo(mCharP) < 0)
					return 'O';
				else if (lc.compareTo(mCharQ) < 0)
					return 'P';
				else if (lc.compareTo(mCharR) < 0)
					return 'Q';
				else if (lc.compareTo(mCharS) < 0)
					return 'R';
				else if (lc.compareTo(mCharT) < 0)
					return 'S';
				else if (lc.compareTo(mCharU) < 0)
					return 'T';
				else if (lc.compareTo(mCharV) < 0)
					return 'U';
				else if (lc.compareTo(mCharW) < 0)
					return 'V';
				else if (lc.compareTo(mCharX) < 0)
					return 'W';
				else if (lc.compareTo(mCharY) < 0)
					return 'X';
				else if (lc.compareTo(mCharZ) < 0)
					return 'Y';
				else
					return 'Z';
			} else {
				// Symbols, kanji, empty strings and anything else outside kana and letters share
				// the '#' heading.
				return '#';
			}
		} catch (Exception e) {
			// Any exception, such as a null input failing in trim, also gives '#'.
			return '#';
		}
	}

	// Strips one leading "THE " or "A " article (half- or full-width)
	private static String TrimHead(String pSrc) {
		String s = pSrc;
		boolean theStripped = false;
		// Each pass trims surrounding whitespace. trim removes only characters up to U+0020, so a
		// leading ideographic space stays in place.
		while (true) {
			s = s.trim();
			char c0, c1, c2, c3;
			
			if (theStripped == false) {
				// Needs more than four characters, so "The X" becomes "X" while a bare "The " is
				// left as "The".
				if (s.length() > 4) {
					c0 = s.charAt(0);
					c1 = s.charAt(1);
					c2 = s.charAt(2);
					c3 = s.charAt(3);
					if (((c0 == 'T') || (c0 == 't') || (c0 == '\uFF34') || (c0 == '\uFF54'))
						&& ((c1 == 'H') || (c1 == 'h') || (c1 == '\uFF28') || (c1 == '\uFF48'))
						&& ((c2 == 'E') || (c2 == 'e') || (c2 == '\uFF25') || (c2 == '\uFF45'))
						&& ((c3 == (char)32) || (c3 == '\u3000'))) {
						s = s.substring(4);
						theStripped = true;
						continue;
					}
				}
			}
			
			// The theStripped check stops a second article from being removed: "The A Team"
			// becomes "A Team", not "Team".
			if (theStripped == false && s.length() > 2) {
				c0 = s.charAt(0);
				c1 = s.charAt(1);
				if (((c0 == 'A') || (c0 == 'a') || (c0 == '\uFF21') || (c0 == '\uFF41'))
					&& ((c1 == (char)32) || (c1 == '\u3000'))) {
					s = s.substring(2);
					theStripped = true;
					continue;
				}
			}
			break;
		}
		return s;
	}
	
	/**
	 * True only for a non-empty string made entirely of full-width katakana block characters;
	 * half-width katakana fails, because it lies in another block.
	 */
	public static boolean checkKanaInfor(String kana) {
		if (TextUtils.isEmpty(kana)) {
			return false;
		}
		String checkedKana = kana;
		for (int i = 0; i < checkedKana.length(); i++) {
			char c0 = checkedKana.charAt(i);
			if (Character.UnicodeBlock.of(c0) != Character.UnicodeBlock.KATAKANA) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the position of the first track whose article-stripped field starts with pKey,
	 * ignoring case. Kana orders use the Album field through the default case.
	 */
	public static int prefixSearch(List<TrackData> pTracks, String pKey, Order pSortOrder) {
		int index = 0;
		boolean foundIndex = false;
		try {
			new SortInfo(pKey);
			
			for (TrackData track : pTracks) {
				String checkStr;
				switch (pSortOrder) {
					case Album:
					default:
						checkStr = track.Album;
						break;
					case Artist:
						checkStr = track.Artist;
						break;
					case Title:
						checkStr = track.Title;
						break;
				}
				// A null field is compared as empty, so it matches only an empty key.
				String result = TrimHead(checkStr == null ? "" : checkStr);
				if (result.toLowerCase().startsWith(pKey.toLowerCase())) {
					foundIndex = true;
					break;
				}
				index++;
			}
		} catch (Exception e) {
		}
		// For Artist and Title, a search with no match returns the list size rather than -1. If an
		// exception occurs, the count reached so far is returned.
		if (pSortOrder == Order.Artist || pSortOrder == Order.Title) {
			return index;
		}
		if (foundIndex) {
			return index;
		}
		return -1;
	}
}
