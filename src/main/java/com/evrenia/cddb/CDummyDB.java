/*
 * Answers every disc lookup from fixed in-code data with no I/O. Querying by CddaInfo returns two
 * fixed candidate names and records the disc's track count. GetDetail uses that count to build one
 * album with that many titled tracks, whatever index is given, so the query must come first. The
 * string form of the query always fails.
 */
package com.evrenia.cddb;

import com.evrenia.oddcore.CddaInfo;

import java.io.IOException;

public class CDummyDB extends CCddb {

	/**
	 * Zero until QueryByTOC(CddaInfo) runs, so GetDetail before a query yields an album with no
	 * tracks.
	 */
	private int mNumTrack;
	
	@Override
	public int Initialize() {
		// Reports 0 without any setup.
		return 0;
	}

	@Override
	public void Uninitialize() {
		return;
	}
	
	@Override
	public String[] QueryByTOC(String toc) throws IOException {
		// Always throws, so lookups work only through the CddaInfo overload.
		throw new IOException();
	}

	@Override
	public String[] QueryByTOC(CddaInfo info) throws IOException {
		String[] result = {
				"童謡全集 / 少年合唱団",
				"みんなの歌",
		};
		// Remembered for GetDetail, which has no other source for the track count.
		mNumTrack = info.numTrack();
		return result;
	}

	@Override
	public CddbAlbumInfo GetDetail(int index) throws IOException {
		// The index is not read; every call builds the same album.
		CddbAlbumInfo info = new CddbAlbumInfo();
		String[] titles = {
				"はなさかじじい",
				"七つの子",
				"むすんでひらいて",
				"金太郎",
				"一寸法師",
				"おもちゃのマーチ",
				"どんぐりころころ",
				"汽車ポッポ",
				"桃太郎",
				"かもめの水兵さん",
				"浦島太郎",
				"ねこふんじゃった",
				"俵はごろごろ",
				"大黒様",
				"ふうりん",
				"赤い鳥小鳥",
				"肩たたき",
				"めえめえ児山羊",
				"鞠と殿さま",
				"牛若丸",
				"仲よし小道",
				"金魚のひるね",
				"シャボン玉",
				"うさぎとかめ",
				"こうま",
				"雨傘唐傘",
				"青い眼の人形",
				"人形",
				"源兵衛さんの赤ちゃん",
				"雀の学校",
				"雨降りお月さん（雨降りお月）",
				"とんび",
				"あした",
				"赤い帽子白い帽子",
				"水遊び",
				"かなりや",
				"ゆうやけこやけ",
				"太郎さんの赤ちゃん",
				"お家忘れて",
				"くつが鳴る",
				"花影",
				"十五夜お月さん",
				"蛙の夜まわり",
				"黄金虫",
				"グッドバイ",
				"月夜の兎",
				"あめふり",
				"あの町この町",
				"お山のお猿",
				"りんごのひとりごと",
				"木の葉のお船",
				"おにのパンツ",
				"ゆりかごのうた",
				"おたまじゃくしは蛙の子",
				"雨",
				"てるてる坊主",
				"お祭り",
				"蝶々",
				"兎のダンス",
				"鳩",
				"花嫁人形",
				"早おきどけい",
				"かたつむり",
				"赤い靴",
				"ねんねのお里",
				"証城寺の狸囃子",
				"おんまはみんな",
				"池の鯉",
				"汽車ポッポ"
		};
		info.title = "童謡全集";
		info.artist = "少年合唱団";
		info.compilation = false;
		info.discTotal = 1;
		info.discNo = 1;
		info.jacket = false;
		// Titles are taken in order from the fixed list. mNumTrack must not exceed that list's
		// length, or titles[i] throws ArrayIndexOutOfBoundsException.
		info.tracks = new CddbTrackInfo[mNumTrack];
		for(int i = 0; i < mNumTrack; i++) {
			info.tracks[i] = new CddbTrackInfo();
			info.tracks[i].title = titles[i];
			info.tracks[i].artist = "";
			info.tracks[i].genre = null;
			info.tracks[i].year = null;
		}
		return info;
	}
	@Override
	public boolean isGracenote() {
		// This back end always reports false.
		return false;
	}
}
