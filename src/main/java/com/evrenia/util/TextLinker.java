package com.evrenia.util;

import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.View;

/**
 * Makes parts of a text clickable: each link text found in it becomes a link that reports its
 * number. The TextView needs LinkMovementMethod.
 */
public class TextLinker {

	public interface OnLinkClickListener {
		void onLinkClick(int linkNumber);
	}

	private TextLinker() {
	}

	public static CharSequence getLinkableText(String text, SparseArray<String> links, final OnLinkClickListener listener) {
		SpannableString spannable = new SpannableString(text);
		for (int i = 0; i < links.size(); i++) {
			final int number = links.keyAt(i);
			String link = links.valueAt(i);
			int start = link.isEmpty() ? -1 : text.indexOf(link);
			if (start < 0) {
				continue;
			}
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (listener != null) {
						listener.onLinkClick(number);
					}
				}
			}, start, start + link.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
