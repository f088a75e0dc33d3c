/*
 * A horizontal scroll view that reports scroll positions during a drag, then reports a release
 * once scrolling has paused for 100 ms. onTouchEvent tracks press and release, and onScrollChanged
 * reports positions while armed and starts or restarts a countdown on a background thread. When
 * the countdown ends, the result is posted to the UI thread, where a non-sticky release snaps the
 * scroll back to limit. onInterceptTouchEvent feeds events to onTouchEvent so the state stays
 * current while children get the touch, and takes over once a scroll is pending; setCallback must
 * be called before any touch or scroll.
 */
package com.lorvalor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ExtendedScrollView extends HorizontalScrollView {



    public interface ScrollCallback{
        public void onScrolled(int x);

        public void onReleased(int x, boolean sticky);
        public void onPress();
    }
    private ScrollCallback callback;


    /**
     * Guards the end-of-countdown handling and the thread check in isCountingDown.
     */
    Object lock = new Object();

    private volatile boolean playing = false;
    private boolean touching = false;
    private boolean scrollPending = false;
    /**
     * Set on a press and cleared by a release with no pending scroll or by a countdown that ends
     * with the finger up. Scrolls are reported only while it is set.
     */
    private boolean armed = false;
    private boolean interceptBlocked = false;
    boolean skipNextTouch = false;
    /**
     * Scroll x that a non-sticky release may not stay beyond; larger positions are snapped back to
     * it.
     */
    private int limit;


    private CountdownTask countdown;
    private Thread thread;

    private interface CountdownListener{
        public void onCountdownEnd(boolean sticky);
    }

    public CountdownListener countdownListener = new CountdownListener() {
        @Override
        public void onCountdownEnd(boolean sticky) {
            synchronized (lock) {

                if (!sticky) {
                    if (getScrollX() > limit) {
                        scrollTo(limit, 0);
                    }
                }
                // sticky is true when the finger was still down as the countdown ended; the scroll
                // position is then left where it is.
                callback.onReleased(getScrollX(), sticky);
                // Clearing thread lets the next scroll start a new countdown instead of restarting
                // this finished one.
                thread = null;
                scrollPending = false;
            }

        }
    };

    /**
     * Prevents this view from intercepting  motion events as soon as your finger hits the screen
     */
    public void blockIntercept(){
        interceptBlocked = true;

    }

    /**
     * Let this view to intercept motion events when your finger
     * hits the screen
     */
    public void allowIntercept(){
        interceptBlocked = false;

    }

    /**
     * One instance is reused for every countdown thread; restart moves startTime forward, so a
     * running thread keeps waiting while scrolling continues.
     */
    class CountdownTask implements  Runnable{

        public CountdownTask(long delay, CountdownListener listener){
            this.delay = delay;
            this.listener = listener;
        }

        private Object monitor = new Object();
        private CountdownListener listener;
        private long delay;
        private long startTime = 0;


        public void restart(){
            startTime = System.currentTimeMillis();
        }
        @Override
        public void run() {
            restart();
            // Loops until delay ms have passed since the latest restart; wait(delay) only bounds
            // each sleep. For example, a restart 60 ms in keeps the loop running past 160 ms.
            while(System.currentTimeMillis() - startTime < delay){
                synchronized (monitor){
                    try {
                        monitor.wait(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Disarms when the finger is up, so the snap-back scroll in onCountdownEnd neither
            // reports itself nor starts another countdown.
            armed = touching;
             // The listener touches the view and the callback, so it is posted to the UI thread
             // instead of running on the countdown thread.
             post(() -> listener.onCountdownEnd(touching));

        }
    }

    public ExtendedScrollView(Context context) {
        super(context);
        init();
    }

    public ExtendedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public ExtendedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();

    }

    public ExtendedScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();

    }



    public void init(){
        countdown = new CountdownTask(100, countdownListener);
        Log.d("ExtendedScrollView", "issse:" + isSmoothScrollingEnabled());

    }

    public boolean isCountingDown(){
        synchronized (lock) {
            return thread != null;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // While playing, scroll changes are not reported and no countdown starts.
        if(playing) return;
        if(!armed)return;
        scrollPending = true;
        callback.onScrolled(getScrollX());
        // thread is set and cleared only on the UI thread, so this check chooses between extending
        // the running countdown and starting a new thread.
        if (thread != null) {
            countdown.restart();
        } else {
            thread = new Thread(countdown,  "COuntDown Listerner");
            thread.start();
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(interceptBlocked) return false;


        // Runs the event through onTouchEvent so press and release are tracked even when a child
        // gets the event. skipNextTouch is then set, so the next direct onTouchEvent call is
        // skipped and the event is not handled twice.
        skipNextTouch = false;
        onTouchEvent(ev);
        skipNextTouch = true;

        // Once a scroll is pending, the view intercepts and takes the rest of the gesture from its
        // children.
        if(scrollPending){
            return true;
        }
        else{

            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(skipNextTouch){
            skipNextTouch = false;
            return true;
        }
        switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                Log.d("ExtendedScrollView", "ACTION_DOWN");
                // A new press clears any pending scroll and arms reporting; a countdown thread
                // that is already running is left to finish.
                scrollPending = false;
                touching = true;
                armed = true;
                callback.onPress();

                break;

            case MotionEvent.ACTION_UP:

                touching = false;
                if(!scrollPending){
                    armed = false;
                }
                else{

                    // If a scroll was reported but no countdown is running, the release is
                    // finished at once as non-sticky; otherwise the running countdown ends it,
                    // with touching now false.
                    if(thread==null){
                        armed = false;
                        countdownListener.onCountdownEnd(false);
                    }
                }

            break;
            
        }
        // The base class still handles every event, so normal scrolling and flinging continue.
        return super.onTouchEvent(ev);
    }

    public void setCallback(ScrollCallback callback) {
        this.callback = callback;
    }


    public void setLimit(int limit) {
        this.limit = limit;
        Log.d("ExtendedScrollView", "Limit:" + this.limit);
    }

    public int getLimit() {
        return limit;
    }



    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
