/*
 * Exports every search card with its song cards from SearchCardDBManager as one JSON text,
 * {"data":[{"date","name","item":[...]}]}, and returns it encrypted by
 * ShareContentEncDec.enContent. Song cards are fetched with a separate query per card id.
 */
package com.evrenia.backuprestore.backup.metadata;

import android.content.Context;
import android.util.Log;

import com.evrenia.searchcard.SearchCardDBManager;
import com.evrenia.searchcard.SearchingCard;
import com.evrenia.searchcard.SongCard;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchingCardGenerator {
	private Context mContext;
	
	public SearchingCardGenerator(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Encryption failures propagate to the caller, while JSON errors are caught inside.
	 */
	public String generateSearchingCardBackup() throws BadPaddingException, NoSuchAlgorithmException, 
		IllegalBlockSizeException, UnsupportedEncodingException, NoSuchPaddingException, InvalidKeyException  {
		SearchCardDBManager db = new SearchCardDBManager(mContext);
		List<SearchingCard> listSearchCards = db.getAllSearchCard();
		JSONObject mainObject = new JSONObject();
		JSONArray listObject2 = new JSONArray();
		try {
			for (SearchingCard searchCard : listSearchCards) {
				JSONObject subObject = new JSONObject();
				// org.json drops keys whose value is null, so a card with no name omits "name".
				subObject.put("date", searchCard.getDate());
				subObject.put("name", searchCard.getName());
				List<SongCard> listSongCards = db.getListSongCardBySearchCardId(searchCard.getId());
				JSONArray listObject3 = new JSONArray();
				// A null or empty song list still yields an empty "item" array for the card.
				if (listSongCards != null && !listSongCards.isEmpty()) {
					JSONObject finnerObject;
					for (SongCard songCard : listSongCards) {
						finnerObject = new JSONObject();
						finnerObject.put("songTitle", songCard.getTitle());
						finnerObject.put("album", songCard.getAlbum());
						finnerObject.put("artist", songCard.getArtist());
						finnerObject.put("songOrder", songCard.getOrder());
						finnerObject.put("cardType", songCard.getCardType());
						finnerObject.put("date", songCard.getDate());
						finnerObject.put("name", songCard.getName());
						listObject3.put(finnerObject);
					}
					
				}
				subObject.put("item", listObject3);
				listObject2.put(subObject);
			}
			mainObject.put("data", listObject2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonData = mainObject.toString();
		// Logs only the length of the JSON text, not its contents.
		Log.d("Data0", String.valueOf(jsonData.length()));
		jsonData = ShareContentEncDec.enContent(jsonData);
		return jsonData;
	}
}
