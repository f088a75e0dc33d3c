/*
 * Keeps one PlayState under a lock so threads see a consistent value; it starts null, so
 * isState(null) is true until setState runs.
 */
package app.player2;

public class StateHolder {
    protected final Object lock=new Object();
    PlayState state;

    public boolean isState(PlayState state){
        synchronized (lock) {
            return state == this.state;
        }
    }

    public void setState(PlayState state){
        synchronized (lock){
            this.state=state;
        }
    }
    public enum PlayState{
        PLAYING,SEEKING,READY,END,UNCONFIGURED

    }
}
