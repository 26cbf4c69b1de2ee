package rw.mobit.gushimisha_agakiza.callback;

/**
 * Single-flag listener; its meaning is set by the caller.
 */
public interface MediaControllerCallBack {
    void onMediaAvailable(boolean b);
}
