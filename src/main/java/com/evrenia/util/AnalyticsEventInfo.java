/*
 * Holds the attributes of an analytics event as mutable fields with getters and setters. Boolean
 * flags can be read either as booleans or as "1"/"0" strings, the interface type is stored as a
 * short code string, and operation text accumulates across calls until cleared.
 */
package com.evrenia.util;

public class AnalyticsEventInfo {
	private boolean mGPSFlag;
	private String mail, sex, pref;
	private double yob;
	private boolean lyrics = false;
	private boolean lyrics_roma = false;
	private boolean welmerex = false;
	private boolean background = false;
	private boolean playing = false;
	private String userInterface = "";
	private String operation = "";

	public LocationManager locationManager;

	public boolean isGPSFlag() {
		return mGPSFlag;
	}

	public void setGPSFlag(boolean gPSFlag) {
		mGPSFlag = gPSFlag;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public double getYob() {
		return yob;
	}

	public void setYob(double yob) {
		this.yob = yob;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getPref() {
		return pref;
	}

	public void setPref(String pref) {
		this.pref = pref;
	}

	public boolean isLyrics() {
		return lyrics;
	}

	/**
	 * The string forms give "1" for true and "0" for false.
	 */
	public String getLyrics() {
		return lyrics ? "1" : "0";
	}

	public void setLyrics(boolean lyrics) {
		this.lyrics = lyrics;
	}

	public String getLyricsRoma() {
		return lyrics_roma ? "1" : "0";
	}

	public void setLyricsRoma(boolean lyrics_roma) {
		this.lyrics_roma = lyrics_roma;
	}

	public boolean isWelmerex() {
		return welmerex;
	}

	/**
	 * Reports "1" only when both welmerex and lyrics are set, so it is "0" whenever lyrics is off.
	 */
	public String getWelmerex() {
		return welmerex && lyrics ? "1" : "0";
	}

	public void setWelmerex(boolean welmerex) {
		this.welmerex = welmerex;
	}

	public String getBackground() {
		return background ? "1" : "0";
	}

	public boolean isBackground() {
		return background;
	}

	public void setBackground(boolean background) {
		this.background = background;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public String getUserInterface() {
		return userInterface;
	}

	/**
	 * Codes do not follow the enum order: track gives "0", albumTrack "1", artistTrack "2",
	 * searchCardTrack "3", and every other constant stores an empty string.
	 */
	public void setUserInterface(UserInterfaceType value) {
		String str = "";
		switch(value) {
		case track:
			str = "0";
			break;
		case albumTrack:
			str = "1";
			break;
		case artistTrack:
			str = "2";
			break;
		case searchCardTrack:
			str = "3";
			break;
		}
		userInterface = str;
	}

	public void clearUserInterface() {
		userInterface = "";
	}
	public String getOperation() {
		// Returns the accumulated text minus its last character, so "a,b," becomes "a,b"; empty
		// text is returned as is.
		if (this.operation!=null && 0<this.operation.length()){
			return this.operation.substring(0, this.operation.length()-1);
		}else{
			return this.operation;
		}
	}
	public void setOperation(String str) {
		// Appends rather than replaces, so clearOperation must be called to start a new sequence.
		operation += str;
	}
	public void clearOperation() {
		operation = "";
	}
	
	public enum UserInterfaceType {
		none,				//0
		track,				//1
		artist,				//2
		album,				//3
		albumTrack,			//4
		artistTrack,		//5
		searchCard,			//6
		searchCardTrack,	//7
		artistCompilationTrack, //8
	}
}
