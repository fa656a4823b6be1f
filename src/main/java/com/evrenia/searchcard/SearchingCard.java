package com.evrenia.searchcard;

/**
 * A search card (a user's playlist of songs): its id and name, when it was made, and its place in
 * the list of cards, by which cards sort.
 */
public class SearchingCard implements Comparable<SearchingCard> {
	private int mId;
	private final String mName;
	private final String mDate;
	private final int mOrder;

	public SearchingCard(String name) {
		this(name, null);
	}

	public SearchingCard(String name, String date) {
		this(0, name, date, 0);
	}

	public SearchingCard(int id, String name, String date, int order) {
		mId = id;
		mName = name;
		mDate = date;
		mOrder = order;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public String getDate() {
		return mDate;
	}

	@Override
	public int compareTo(SearchingCard other) {
		return Integer.compare(mOrder, other.mOrder);
	}
}
