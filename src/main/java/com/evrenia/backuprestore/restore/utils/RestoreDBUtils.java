/*
 * Rebuilds search cards and their song cards from a JSON backup string shaped as
 * {"data":[{"name","date","item":[{"cardType","name","songTitle","album","artist","songOrder","date"}]}]}.
 * For each card it inserts a SearchingCard and uses the returned id as the parent of every
 * SongCard. It sorts those song cards by songOrder and stores them in one addListSongCard call.
 * The USB variant skips cards that isSearchingCard already finds.
 */
package com.evrenia.backuprestore.restore.utils;

import android.content.Context;

import com.evrenia.searchcard.SearchCardDBManager;
import com.evrenia.searchcard.SearchingCard;
import com.evrenia.searchcard.SongCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestoreDBUtils {

    private Context mContext;

    public RestoreDBUtils(Context c){
        mContext = c;
    }

    /**
     * Adds every card in the backup without checking for existing ones. Any JSON or database
     * exception silently ends the whole restore: cards handled before it stay stored, and a card
     * whose row was already added keeps no song cards.
     */
    public void restoreSearchCardData(String dataString){
        try{
            JSONObject reader= new JSONObject(dataString);
            JSONArray itemsData = reader.getJSONArray("data");
            SearchCardDBManager DBmanager=new SearchCardDBManager(mContext);
            int listSize=itemsData.length();
            for(int i=0; i<listSize; i++)
            {
                JSONObject searchCard = itemsData.getJSONObject(i);
                String searchCardName = searchCard.getString("name");
                String searchCardCreateAt = searchCard.getString("date");
                SearchingCard card = new SearchingCard(searchCardName, searchCardCreateAt);
                // The id returned by addSearchingCard is cast to int and links each song card
                // below to this card.
                int cardId = (int) DBmanager.addSearchingCard(card);
                ArrayList<SongCard> songCards = new ArrayList<SongCard>();
                JSONArray items = searchCard.getJSONArray("item");
                for(int j = 0; j < items.length(); j++){
                    JSONObject itemTmp = items.getJSONObject(j);
                    int cardType = itemTmp.getInt("cardType");
                    String searchKey = itemTmp.getString("name");
                    String songTitle = itemTmp.getString("songTitle");
                    String albumTitle = itemTmp.getString("album");
                    String artishTitle = itemTmp.getString("artist");
                    int cardOrder = itemTmp.getInt("songOrder");
                    String cardCreateAt = itemTmp.getString("date");
                    // The second argument is always the literal "{0}". Items keep their JSON order
                    // until the sort below.
                    SongCard song = new SongCard(cardId,"{0}",cardType,searchKey,songTitle,albumTitle,artishTitle,cardCreateAt,cardOrder);
                    songCards.add(song);
                }
                // Sorts ascending by getOrder through subtraction; for example, songOrder values
                // 3, 1, 2 come out as 1, 2, 3.
                Collections.sort(songCards,new Comparator<SongCard>() {
                    @Override
                    public int compare(SongCard songCard, SongCard t1) {
                        return (int)(songCard.getOrder()-t1.getOrder());
                    }
                });
                // All song cards for one card are written in a single call after sorting, so the
                // database receives them in songOrder order.
                DBmanager.addListSongCard(songCards,0);
            }
        }catch (Exception e){
        }
    }

    /**
     * Differs from restoreSearchCardData only in the isSearchingCard check: a card it reports is
     * skipped whole, song cards included. Any exception still ends the restore silently, as in
     * restoreSearchCardData.
     */
    public void restoreSearchCardDataForUSB(String dataString){
        try{
            JSONObject reader= new JSONObject(dataString);
            JSONArray itemsData = reader.getJSONArray("data");
            SearchCardDBManager DBmanager=new SearchCardDBManager(mContext);
            int listSize=itemsData.length();
            for(int i=0; i<listSize; i++)
            {
                JSONObject searchCard = itemsData.getJSONObject(i);
                String searchCardName = searchCard.getString("name");
                String searchCardCreateAt = searchCard.getString("date");
                SearchingCard card = new SearchingCard(searchCardName, searchCardCreateAt);
                // Cards that already exist are skipped
                if(!DBmanager.isSearchingCard(card)) {
                    int cardId = (int) DBmanager.addSearchingCard(card);
                    ArrayList<SongCard> songCards = new ArrayList<SongCard>();
                    JSONArray items = searchCard.getJSONArray("item");
                    for(int j = 0; j < items.length(); j++){
                        JSONObject itemTmp = items.getJSONObject(j);
                        int cardType = itemTmp.getInt("cardType");
                        String searchKey = itemTmp.getString("name");
                        String songTitle = itemTmp.getString("songTitle");
                        String albumTitle = itemTmp.getString("album");
                        String artishTitle = itemTmp.getString("artist");
                        int cardOrder = itemTmp.getInt("songOrder");
                        String cardCreateAt = itemTmp.getString("date");
                        SongCard song = new SongCard(cardId,"{0}",cardType,searchKey,songTitle,albumTitle,artishTitle,cardCreateAt,cardOrder);
                        songCards.add(song);
                    }
                    Collections.sort(songCards,new Comparator<SongCard>() {
                        @Override
                        public int compare(SongCard songCard, SongCard t1) {
                            return (int)(songCard.getOrder()-t1.getOrder());
                        }
                    });
                    DBmanager.addListSongCard(songCards,0);
                }
            }
        }catch (Exception e){
        }
    }
}
