/*
 * Keeps an undo history of track insertions: insertCommand pushes an InsertTrackAction, undo moves
 * a pointer down, and the visible track list joins every action up to that pointer. undoPointer
 * indexes the newest action still in effect, or -1 when there is none. Actions above the pointer
 * are undone but kept until the next insert drops them.
 */
package com.evrenia.searchcard.actionsmanagement;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.searchcard.AddSongFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class BackStackControler {

    private int undoPointer = -1;
    private Stack<Action> actions = new Stack<>();

    public BackStackControler(){

    }

    //add item by card to trackdata list
    public void insertCommand(List <TrackData> data, AddSongFragment.FragmentType type) {

        // Empty input is ignored, which leaves the history and the pointer unchanged.
        if (data.size() > 0) {
            // Undone actions are dropped first, so after the push the pointer again names the top.
            deleteElementAfterPointer(undoPointer);

            Action command = new InsertTrackAction();
            command.execute(data, type);
            actions.push(command);
            undoPointer++;

        }
    }

    //追加アクションの後にアクションがある場合、アクションリストを削除
    private void deleteElementAfterPointer(int pointer) {

        if (actions.size() < 1) {
            return;
        }
        final int end = actions.size() - 1;
        // Removes from the top down so lower indices stay valid; for example, with three actions
        // and the pointer at 0, index 2 then index 1 are removed.
        for (int i = end; i > pointer; i--) {
            actions.remove(i);
        }

    }


    public void undo() {

        if (undoPointer >= 0) {
            // unExecute does not remove the action; lowering the pointer is what hides its tracks
            // from getTrackList.
            actions.get(undoPointer).unExecute();
            undoPointer--;
        }
    }


    private void redo() {

        if (undoPointer == actions.size() - 1) {
            return;
        }
        undoPointer++;
        actions.get(undoPointer);

    }

    public Stack<Action> getActionsList() {
        return actions;
    }

    //get track list trimed undo action
    public List <TrackData> getTrackList() {

        List <TrackData> data = new ArrayList<>();
        // Joins the tracks of actions 0 to undoPointer in insertion order, which gives an empty
        // list when the pointer is -1.
        for (int i = 0; i <= undoPointer; i++) {

            for (TrackData items : actions.get(i).getTrackItems()) {

                data.add(items);
            }

        }

        return data;
    }

    //collect input tracks not yet in the track list
    public List <TrackData> checkListData(List <TrackData> inputData) {


        List <TrackData> notfoudInTrackList = new ArrayList<>();
        List <TrackData> realData = getTrackList();

        for (TrackData inputItem : inputData) {

            // Membership uses TrackData equality, so any input item that equals a track in effect
            // is left out.
            if (!realData.contains(inputItem)) {
                notfoudInTrackList.add(inputItem);
            }

        }
        return notfoudInTrackList;
    }


    public boolean isExistInTracklist(List<TrackData> inputData){
        
        List<TrackData> realData = getTrackList();

        boolean isExist = false;

        // Scanning stops at the first input item the list contains; the result is then whether
        // some entry shares its DBTrackId.
        for(TrackData selectItem: inputData){

            if(realData.contains(selectItem)){

                for(int i = 0; i < realData.size(); i++) {

                    if(realData.get(i).DBTrackId.equals(selectItem.DBTrackId)){

                        isExist = true;
                        break;

                    }
                }
                break;
            }
        }
        return isExist;

    }

    /**
     * Returns the pointer itself, so one action in effect gives 0 and none gives -1.
     */
    public int getStackCount() {
        return undoPointer;
    }

}
