package com.evrenia.searchcard.sortlistview;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import com.evrenia.searchcard.trackmovement.DragSortListView;

import jp.wellavio.cdreco.R;

/**
 * The list are just text in a TextView backed by an ArrayAdapter.
 * The items are made draggable by the list's drop listener.
 */
public class SingleChoiceListView extends ListActivity {

    private ArrayAdapter <String> adapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkable_main);

        // Initialize the list of items
        ArrayList<String> mylist = new ArrayList <String>();
        mylist.add("AAA");
        mylist.add("BBB");

        // Initialize the ArrayAdapter with a simple layout with a TextView
        adapter = new ArrayAdapter<String>(this, R.layout.list_item_radio,
                                           androidx.media.R.id.text, mylist);

        // Set the adapter to ListView
        setListAdapter(adapter);

        // Initialize ListView and set drop listener and choice mode
        DragSortListView lv = getListView();
        lv.setDropListener(onDrop);
        // With single choice there is one checked row, which getCheckedItemPosition reports after
        // a drop.
        lv.setChoiceMode(DragSortListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public DragSortListView getListView() {
        // The cast requires the list in checkable_main to be a DragSortListView, or it throws
        // ClassCastException.
        return (DragSortListView) super.getListView();
    }


    private DragSortListView.DropListener onDrop
            = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A drop on the same position needs no reordering or check-state move.
            if (from != to) {
                DragSortListView list = getListView();
                String item = adapter.getItem(from);
                // Insert uses the index after removal, e.g. moving 0 to 1 in [AAA, BBB] gives
                // [BBB, AAA].
                adapter.remove(item);
                adapter.insert(item, to);
                list.moveCheckState(from, to);
                Log.d("DSLV", "Selected item is " + list.getCheckedItemPosition());
            }
        }
    };
}
