package nl.brivilio.receptenmaker;

/**
 * State codes: 1 left, 2 right, 3 closing, 4 done. Only 1 and 2 are set here, and the initial 0
 * matches none of them.
 */
public class StateBase {
    protected float offsetX;
    protected float offsetY;

    protected int state;

    protected boolean isDone() {
        return state == 4;
    }

    protected boolean isSwipeLeft() {
        return state == 1;
    }

    protected boolean isSwipeRight() {
        return state == 2;
    }

    protected boolean isClosing() {
        return state == 3;
    }


    protected void setSwipeLeft() {
        state = 1;
    }

    protected void setSwipeRight() {
        state = 2;
    }
}
