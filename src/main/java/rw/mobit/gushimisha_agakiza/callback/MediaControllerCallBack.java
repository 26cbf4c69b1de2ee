package rw.mobit.gushimisha_agakiza.callback;

/**
 * Told whether the controller has media to play.
 */
public interface MediaControllerCallBack {
    void onMediaAvailable(boolean isAvailable);
}
