/*
 * Shows an alert dialog whose title, message and button labels come from string resource IDs that
 * newInstance stores in the fragment arguments, and reports button taps to a
 * NotifyDialogFragmentListener. The listener is held only in a field, so it is lost when the
 * framework re-creates the fragment; onCreateDialog then falls back to the host activity if that
 * activity implements the interface. Each button calls its listener method, if one is set, and
 * then dismisses the dialog.
 */
package jp.wellavio.info;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

public class NotifyDialogFragment extends DialogFragment {

	//コールバック用のインターフェース
	private NotifyDialogFragmentListener listener = null;

	/**
	 * When the normal show throws IllegalStateException, as it does after the activity's state is
	 * saved, the fragment is added with commitAllowingStateLoss instead; a second failure is
	 * swallowed and the dialog is simply not shown.
	 */
	@Override
	public void show(FragmentManager manager, String tag){
		try{
			super.show(manager, tag);
		} catch(IllegalStateException e){
			FragmentTransaction t = manager.beginTransaction();
			t.add(this, tag);
			try {
				t.commitAllowingStateLoss();
			} catch (IllegalStateException e2) {
			}
		}
	}	

	/**
	 *　DialogFragmemtオブジェクトを返却
	 * 
	 * @param title_id タイトル領域に表示する文字列のリソースID
	 * @param mes_id　テキスト領域に表示する文字列のリソースID
	 * @param text_positive　ポジティブボタンに表示する文字列のリソースID
	 * @param text_negative ネガティブボタンに表示する文字列のリソースID。
	 * 						0より大きい値ならネガティブボタンは表示される。
	 */
	public static NotifyDialogFragment newInstance(int title_id, int mes_id, int text_positive, int text_negative){

		NotifyDialogFragment fg = new NotifyDialogFragment();
		Bundle args = new Bundle();

		// These keys must match the ones read back in onCreateDialog.
		args.putInt("title", title_id);
		args.putInt("contents", mes_id);
		args.putInt("positive_button", text_positive);
		args.putInt("negative_button", text_negative);
		fg.setArguments(args);

		return fg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final int title_id;
		final int mes_id;
		final int text_positive;
		final int text_negative;

		// A dialog that the framework re-created has lost its listener; an activity that is one
		// takes it back.
		if (listener == null && getActivity() instanceof NotifyDialogFragmentListener) {
			listener = (NotifyDialogFragmentListener) getActivity();
		}

		Bundle args = getArguments();

		title_id = args.getInt("title");
		mes_id = args.getInt("contents");
		text_positive = args.getInt("positive_button");
		text_negative = args.getInt("negative_button");


		//ダイアログビルダーオブジェクトを取得する
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

		dialog.setTitle(title_id);
		dialog.setMessage(mes_id);
		dialog.setPositiveButton(text_positive, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(listener != null){
					listener.doPositiveClick();
				}
				dismiss();
			}
		});

		//ネガティブボタンを表示する場合
		if(text_negative > 0){
			// A negative ID of 0 or less leaves the dialog with only the positive button.
			dialog.setNegativeButton(text_negative, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null){
						listener.doNegativeClick();
					}
					dismiss();
				}
			});
		}

		return dialog.create();
	} 

	/**
	 * クリック時コールバック用のリスナー
	 */
	public void setDialogListener(NotifyDialogFragmentListener listener){
		this.listener = listener;
	}

	public void removeDialogListener(){
		listener = null;
	}
}
