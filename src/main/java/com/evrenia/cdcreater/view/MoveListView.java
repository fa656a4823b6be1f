/*
 * Extends ListView so rows can be reordered by dragging. When sortable, each ACTION_DOWN is
 * copied. A long click then starts a drag only if that stored touch lay in the list's right-hand
 * strip. The row is drawn into a bitmap and shown in a separate WindowManager window. Move events
 * then reposition that image and auto-scroll the list near its edges, and up, cancel or outside
 * events remove it. The DragListener is told the start, each move and the drop, and its return
 * values replace mPositionFrom.
 */
package com.evrenia.cdcreater.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

public class MoveListView extends ListView implements AdapterView.OnItemLongClickListener {

	/**
	 * When false, touches go straight to ListView and long clicks start no drag.
	 */
	private boolean mSortable = false;
	/**
	 * True from a successful startDrag until stopDrag; duringDrag and stopDrag do nothing while it
	 * is false.
	 */
	private boolean mDragging = false;
	/**
	 * The default listener keeps the starting position unchanged and reorders nothing itself.
	 */
	private DragListener mDragListener = new SimpleDragListener();
	/**
	 * Pixel shifts applied per move event when auto-scrolling, fast near the very edge and slow in
	 * the wider band.
	 */
	private final static int SCROLL_SPEED_FAST = 25;
	private final static int SCROLL_SPEED_SLOW = 8;
	private Bitmap mDragBitmap = null;
	private ImageView mDragImageView = null;
	private WindowManager.LayoutParams mLayoutParams = null;
    /**
     * Copy of the latest ACTION_DOWN. startDrag reads its x to check the drag strip, then moves it
     * and replays it as the first drag event.
     */
    private MotionEvent mActionDownEvent = null;
    /**
     * Position handed to the listener; each listener callback may replace it with its own return
     * value.
     */
    private int mPositionFrom = -1;
    
    
    /**
     * Every constructor registers the view as its own long-click listener, which is the only path
     * into startDrag.
     */
    public MoveListView(Context context) {
        super(context);
        setOnItemLongClickListener(this);
    }
    
    public MoveListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(this);
    }
    
    public MoveListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnItemLongClickListener(this);
    }
    
    public void setDragListener(DragListener dragListener) {
    	mDragListener = dragListener;
    }
    
    public void setSortable(boolean sortable) {
        mSortable = sortable;
    }
    
    public boolean getSortable() {
        return mSortable;
    }
    
    /**
     * A null event gives INVALID_POSITION; pointToPosition also gives it when the point lies on no
     * row.
     */
    private int eventToPosition(MotionEvent event) {
        if(event != null) {
            return pointToPosition((int)event.getX(), (int)event.getY());
        }
        return AdapterView.INVALID_POSITION;
    }
    
    /**
     * Returns true only when an active drag consumed the event. Otherwise ListView still handles
     * it, which long-click detection needs for the down event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!mSortable) {
            return super.onTouchEvent(event);
        }
        
        final int action = event.getAction();
        
        switch(action) {
        case MotionEvent.ACTION_DOWN:
            // The down event is stored before a long click can fire, because startDrag reads it.
            storeMotionEvent(event);
            break;
        case MotionEvent.ACTION_MOVE:
            if(duringDrag(event)) {
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
            if(stopDrag(event, true)) {
                return true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            if(stopDrag(event, false)) {
                return true;
            }
            break;
        default:
        }
        return super.onTouchEvent(event);
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        return startDrag(position);
    }
    
    /**
     * MotionEvent.obtain makes a separate copy, since the incoming event object may be reused
     * after dispatch; the earlier copy is recycled first.
     */
    private void storeMotionEvent(MotionEvent event) {
        if(mActionDownEvent != null) {
            mActionDownEvent.recycle();
        }
        mActionDownEvent = MotionEvent.obtain(event);
    }
    
    private boolean startDrag(int position) {

        if(!mSortable) {
            return false;
        }
		
		int positionFrom = position;
		// ドラッグはリスト右端120pxの範囲からのみ開始
		int sourceLeft = getWidth() - 120;
		
		// mActionDownEvent is set by the ACTION_DOWN that precedes the long click. With width 720,
		// sourceLeft is 600, so a press at x 650 proceeds and one at x 500 returns false.
		if(mActionDownEvent.getX() < sourceLeft)
			return false;
		
		mPositionFrom = positionFrom;
        if(mPositionFrom < 0) {
            return false;
        }
        mDragging = true;
        
        // Turns the adapter position into a visible child; the row is then drawn into an ARGB_8888
        // bitmap of the same size.
        View view = getChildByIndex(positionFrom);
        
        Canvas canvas = new Canvas();
        WindowManager manager = getWindowManager();
        mDragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                                          Bitmap.Config.ARGB_8888);
        canvas.setBitmap(mDragBitmap);
        view.draw(canvas);

        // Removes an overlay left from an earlier drag, so only one is in the window at a time.
        if(mDragImageView != null) {
            manager.removeView(mDragImageView);
        }
        // The layout params are built once and reused across drags. Their x and y come from the
        // list's left and top the first time only, and y is later overwritten by
        // updateLayoutParams.
        if(mLayoutParams == null) {
            mLayoutParams = new WindowManager.LayoutParams();
            mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            // Not focusable and not touchable, so touches keep reaching this list while the image
            // floats above it.
            mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                  WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                  WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            mLayoutParams.format = PixelFormat.TRANSLUCENT;
            mLayoutParams.windowAnimations = 0;
            mLayoutParams.x = getLeft();
            mLayoutParams.y = getTop();
        }
        mDragImageView = new ImageView(getContext());
        //イメージの設定
        mDragImageView.setBackgroundColor(Color.argb(0x88, 0x00, 0x7a, 0xff));
        mDragImageView.setImageBitmap(mDragBitmap);
        
        manager.addView(mDragImageView, mLayoutParams);

        // The listener can remap the start position, and later callbacks receive that value.
        if(mDragListener != null) {
            mPositionFrom = mDragListener.onStartDrag(mPositionFrom);
        }
        
        int x = 0;
        int y = 0;

        int pos[] = new int[2];
        this.getLocationOnScreen(pos);
        Rect rect = new Rect();
        this.getWindowVisibleDisplayFrame(rect);
        int actionBarHeight = rect.top;
        // Converts the list's top to a y inside the visible window by subtracting the visible
        // frame's top. It then lifts the point by a fixed 32 pixels and half the row height.
        y = pos[1] - actionBarHeight + getTop();
        
        y -= 32; //ハードコーディング
        y -= view.getHeight() / 2;
        // The stored down event is moved and fed to duringDrag, so the overlay is placed at once.
        // For a down event, event time equals down time, so this first call never auto-scrolls.
        mActionDownEvent.setLocation(x, y);

        return duringDrag(mActionDownEvent);
    }
    
    /**
     * Returns false when no drag is active, letting ListView handle the move normally; while
     * dragging it always returns true.
     */
    private boolean duringDrag(MotionEvent event) {
        if(!mDragging || mDragImageView == null || event == null) {
            return false;
        }

        int x = (int)event.getX();
        int y = (int)event.getY();
        int viewHeight = getHeight();
        int middleBorder = viewHeight / 2;
        // With height 900: middleBorder is 450, the fast zone is y below 100 or above 800, and the
        // slow zone is y below 225 or above 675.
        int scrollFastZone = viewHeight / 9;
        int scrollSlowZone = viewHeight / 4;
        int scrollSpeed = 0;
        boolean blnScroll = false;

        // Auto-scroll only starts once 500 ms have passed since the touch went down, so a fresh
        // drag near an edge does not jump the list.
        if((event.getEventTime() - event.getDownTime()) >= 500) {
            if(y < scrollSlowZone) {
                //ドラッグしているポジションが
                //ListViewの上側ゾーンにある場合
                blnScroll = true;
                if(y < scrollFastZone) {
                    //早めにスクロール
                    scrollSpeed = -SCROLL_SPEED_FAST;
                } else {
                    //ゆっくりスクロール
                    scrollSpeed = -SCROLL_SPEED_SLOW;
                }
            } else if(y > viewHeight - scrollSlowZone) {
                //ドラッグしているポジションが
                //ListViewの下側ゾーンにある場合
                blnScroll = true;
                if(y > viewHeight - scrollFastZone) {
                    //早めにスクロール
                    scrollSpeed = SCROLL_SPEED_FAST;
                } else {
                    //ゆっくりスクロール
                    scrollSpeed = SCROLL_SPEED_SLOW;
                }
            }
        }
        
        //スクロール処理
        if(blnScroll) {
            // Uses the row at the list's vertical middle as the scroll anchor. If that point hits
            // no row, it retries 64 pixels plus the divider height lower.
            int mSpeedPos = pointToPosition(0, middleBorder);
            if(mSpeedPos == INVALID_POSITION) {
                mSpeedPos = pointToPosition(0, middleBorder + getDividerHeight() + 64);
            }
            View v = getChildByIndex(mSpeedPos);
            if(v != null) {
            	// The anchor's new top is its old top minus the speed. A negative speed in the
            	// upper zone moves rows down and reveals earlier items; a positive speed does the
            	// reverse.
            	setSelectionFromTop(mSpeedPos, v.getTop() - scrollSpeed);
            }
        }
        
        int pos[] = new int[2];
        this.getLocationOnScreen(pos);
        Rect rect = new Rect();
        this.getWindowVisibleDisplayFrame(rect);
        int actionBarHeight = rect.top;
        // Turns the list-local finger y into a window y with the overlay centred on the finger.
        y = pos[1] - actionBarHeight + y - mDragImageView.getHeight() / 2;
        
        updateLayoutParams(x, y);
        getWindowManager().updateViewLayout(mDragImageView, mLayoutParams);

        // Since y now holds a window coordinate, the row under the finger is looked up again from
        // the event's own y.
        if(mDragListener != null) {
            mPositionFrom = mDragListener.onDuringDrag(mPositionFrom,
                              pointToPosition(x, (int)event.getY()));
        }
        
        return true;
    }
    
    /**
     * Only ACTION_UP passes fromTouch true; cancel and outside end the drag without calling
     * onStopDrag.
     */
    private boolean stopDrag(MotionEvent event, boolean fromTouch) {
        if(!mDragging) {
            return false;
        }
        
        if(fromTouch && mDragListener != null) {
            int positionTo = eventToPosition(event);
            
            // A drop on no row reports -1 when above the list's top. Any other such point, such as
            // below the last row, reports -2.
            if(positionTo <= -1) {
                if(event.getY() < 0) {
                	//上に戻す場合
                	mDragListener.onStopDrag(mPositionFrom, -1);
                } else {
                	//一番下に移動をぶら下げる場合
                	mDragListener.onStopDrag(mPositionFrom, -2);
                }
            } else {
                mDragListener.onStopDrag(mPositionFrom, positionTo);
            }
        }

        // The drag flag is cleared even if no overlay exists; true is returned only when an
        // overlay was removed.
        mDragging = false;
        if(mDragImageView != null) {
        	getWindowManager().removeView(mDragImageView);
            mDragImageView = null;

            mDragBitmap = null;

            return true;
        }
        return false;
    }
    
    /**
     * getChildAt returns null for an index outside the visible children, so positions that are
     * scrolled off give null.
     */
    private View getChildByIndex(int index) {
        return getChildAt(index - getFirstVisiblePosition());
    }
    
    protected WindowManager getWindowManager() {
        // "window" is the system service name for WindowManager.
        return (WindowManager) getContext().getSystemService("window");
    }
    
    /**
     * Clamps y so the overlay's centre stays within the list's vertical span in window
     * coordinates; x is ignored. With the list top at 100, height 800 and an overlay 60 high, y is
     * kept between 70 and 870.
     */
    protected void updateLayoutParams(int x, int y) {
        int pos[] = new int[2];
        this.getLocationOnScreen(pos);
        Rect rect = new Rect();
        this.getWindowVisibleDisplayFrame(rect);
        int actionBarHeight = rect.top;
        if(y < pos[1] - actionBarHeight - mDragImageView.getHeight() / 2) {
        	mLayoutParams.y = pos[1] - actionBarHeight - mDragImageView.getHeight() / 2;
        } else if(pos[1] - actionBarHeight + getHeight() < y + mDragImageView.getHeight() / 2) {
        	mLayoutParams.y = pos[1] - actionBarHeight + getHeight() - mDragImageView.getHeight() / 2;
        } else {
            mLayoutParams.y = y;
        }
    }
    
    /**
     * Only calls the base method.
     */
    @Override
    public void setSelectionFromTop(int position, int y) {
        super.setSelectionFromTop(position, y);
    }

    
    /**
     * ユーザーによるインタラクションを捕捉するリスナーです。
     *  
     */
    public interface DragListener {
    	
        /**
         * ドラック操作が始まったときに呼ばれます。<br>
         * 
         * @param position ドラック操作が開始されたポジション
         * @return ドロップされたときに対象となるポジション<br>
         *         普通は{@code position}をそのまま返します。コンテンツが増減するような場合、<br>
         *         ドロップするときに対象となるポジションが変化するため<br>
         *         それに見合ったポジション番号を設定します。<br>
         *         この値は{@link #onStopDrag(int, int)}の引数にそのまま渡ってきます。
         */
    	int onStartDrag(int position);
    	
        /**
         * ドラッグ中に呼ばれます。<br>
         * 
         * @param positionFrom ドラッグ開始時のポジション
         * @param positionTo ドラッグされて最後にあったポジション
         * @return {@link #onStartDrag(int)}の返り値と同じで、<br>
         *         ドロップするときに対象となるポジションが変化するため<br>
         *         それに見合ったポジション番号を設定します。<br>
         *         この値は{@link #onStopDrag(int, int)}の引数にそのまま渡ってきます。
         */
    	int onDuringDrag(int positionFrom, int positionTo);
    	
        /**
         * ドラッグ操作が停止されたときに呼ばれます。<br> 
         * <p>
         * このメソッドが返す値は今のところ特に使用していませんが<br>
         * その意味付けのため返り値を設けております。
         * </p><p>
         * リスト内の要素を並び替え可能なら{@code true}を、不可なら{@code false}を<br>
         * それぞれ返します。
         * </p>
         *  
         * @param from {@link #onStartDrag(int)}または{@link #onDuringDrag(int, int)}で返した値
         * @param to ドロップされたポジション（リストの上側外なら-1、下側外なら-2）
         * @return アイテムを並び替えたなら{@code true},元に戻したなら{@code false}
         */
    	boolean onStopDrag(int from, int to);
    }
    
    /**
     * 並び替え不可の{@link DragListener}実装クラスです。
     */
    public static class SimpleDragListener implements DragListener {

        /**
         * Because && binds before ||, this is true when from differs from to and from is at least
         * 0, or whenever to is at least 0. From 3 to -1 gives true; from -1 to -2 gives false.
         */
        @Override
        public boolean onStopDrag(int from, int to) {
            return (from != to && from >= 0 || to >= 0);
        }

        @Override
        public int onStartDrag(int positionFrom) {
            // Returns the long-pressed position unchanged, so mPositionFrom stays the starting
            // row.
            return positionFrom;
        }

        @Override
        public int onDuringDrag(int positionFrom, int positionTo) {
            return positionFrom;
        }
    }
}
