/*
 * Builds a compact audio player bar around one MediaPlayer. setMedia loads the raw tracks found
 * for a page number, starts with the lowest resource id and reports availability through the
 * callback. The play check box drives start and pause. The stop icon and track completion both
 * rewind to zero and uncheck that box, and the track label opens a menu for switching tracks. A
 * self-reposting Runnable copies the playback position into the seek bar every 100 ms; the bar's
 * maximum is the track duration, so its progress is in milliseconds. destroyMedia stops that loop
 * and frees the player.
 */
package rw.mobit.gushimisha_agakiza.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.apache.commons.lang3.text.WordUtils;

import rw.mobit.gushimisha_agakiza.R;
import rw.mobit.gushimisha_agakiza.callback.MediaControllerCallBack;
import rw.mobit.gushimisha_agakiza.util.GushimishaUtil;

public class MediaControllerView extends LinearLayout implements View.OnClickListener, Runnable,
        SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, PopupMenu.OnMenuItemClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Delay in milliseconds between seek bar refreshes in run().
     */
    private final int PROGRESS_UPDATE_TIME = 100;

    private Handler handler;
    /**
     * Null until setMedia finds a track, and null again after destroyMedia or after a page without
     * tracks.
     */
    private MediaPlayer mediaPlayer;
    private TextView trackView;
    private SeekBar progressMediaController;
    private CheckBox playPauseMediaController;
    private ImageView stopMediaController;
    /**
     * Maps raw resource id to display name for the current page. The menu item ids are these same
     * resource ids.
     */
    private SparseArray<String> trackArray;
    private MediaControllerCallBack mediaControllerCallBack;


    /**
     * The callback must be non-null, since setMedia and destroyMedia call it without a null check.
     */
    public MediaControllerView(Context context, MediaControllerCallBack mediaControllerCallBack) {
        super(context);
        this.mediaControllerCallBack = mediaControllerCallBack;
        initialize();
    }

    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.media_controller_view, this);

        trackView = (TextView) findViewById(R.id.media_controller_view_track);
        progressMediaController = (SeekBar) findViewById(R.id.media_controller_view_seekBar);
        playPauseMediaController = (CheckBox) findViewById(R.id.media_controller_view_play);
        stopMediaController = (ImageView) findViewById(R.id.media_control_stop);
        CheckBox mMediaMuteCheckBox = (CheckBox) findViewById(R.id.media_controller_view_mute);

        trackView.setOnClickListener(this);
        stopMediaController.setOnClickListener(this);
        progressMediaController.setOnSeekBarChangeListener(this);
        playPauseMediaController.setOnCheckedChangeListener(this);
        mMediaMuteCheckBox.setOnCheckedChangeListener(this);

        handler = new Handler();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.media_controller_view_track:
                PopupMenu mPopupMenu = new PopupMenu(getContext(), v);
                if (trackArray != null && trackArray.size() > 0) {
                    for (int mPos = 0; mPos < trackArray.size(); mPos++) {
                        // Each item id is the raw resource id, so onMenuItemClick can create a
                        // player straight from it. Menu order follows the array's ascending keys.
                        mPopupMenu.getMenu().add(1, trackArray.keyAt(mPos), mPos, trackArray.valueAt(mPos).toUpperCase());
                    }
                    mPopupMenu.setOnMenuItemClickListener(this);
                    mPopupMenu.show();
                }
                break;
            case R.id.media_control_stop:
                // Rewinds and toggles the play box off, which pauses the player through
                // onCheckedChanged. The player is not stopped, so pressing play resumes from zero.
                if (mediaPlayer.isPlaying()) {//if it is playing we use this to stop playing
                    mediaPlayer.seekTo(0);
                    playPauseMediaController.toggle();
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.media_controller_view_mute:
                AudioManager mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                if (isChecked) {
                    // API 23 and up mute through adjustStreamVolume, while older versions use
                    // setStreamMute.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                    } else {
                        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    }
                } else {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                    } else {
                        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    }
                }
                break;
            case R.id.media_controller_view_play:
                if (isChecked) {
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                } else {//Paused
                    // The user, the stop icon, onCompletion and setMedia all uncheck this box, so
                    // each of them ends in a pause here.
                    mediaPlayer.pause();
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress is in milliseconds because setMax used the duration, so it goes straight to
        // seekTo. Seeking happens only when the thumb is released, not while dragging.
        mediaPlayer.seekTo(seekBar.getProgress());
    }

    @Override
    public void run() {
        // Reposts itself, so once started the loop runs until removeCallbacks. It reads the player
        // on every tick.
        progressMediaController.setProgress(mediaPlayer.getCurrentPosition());
        handler.postDelayed(this, PROGRESS_UPDATE_TIME);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Fills the bar, rewinds, and toggles the play box off, so the listener pauses and the
        // controls show the idle state.
        progressMediaController.setProgress(mediaPlayer.getDuration());
        mediaPlayer.seekTo(0);
        playPauseMediaController.toggle();
    }

    public void destroyMedia() {
        if (mediaPlayer != null) {
            // Callbacks are removed before release, so run() does not query a released player.
            handler.removeCallbacks(this);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            mediaControllerCallBack.onMediaAvailable(false);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Stops and unchecks the current track through the stop button, then releases its player
        // before it is replaced.
        stopMediaController.performClick();
        mediaPlayer.release();

        int mId = item.getItemId();
        // The menu title was upper-cased, and uncapitalize lowers only the first letter of each
        // word. So " TRACK A" becomes " tRACK a" and the label shows "a".
        String mTrack = WordUtils.uncapitalize(item.getTitle().toString());
        mediaPlayer = MediaPlayer.create(getContext(), mId);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        // Same setup as setMedia: the maximum is the duration in ms, progress resets, the update
        // loop starts and availability is reported.
        progressMediaController.setMax(mediaPlayer.getDuration());
        progressMediaController.setProgress(0);
        handler.postDelayed(this, PROGRESS_UPDATE_TIME);
        mediaControllerCallBack.onMediaAvailable(true);
        // The label shows only the last character of the track name, and it is hidden when the
        // page has a single track.
        trackView.setText(String.valueOf(mTrack.charAt(mTrack.length() - 1)));
        trackView.setVisibility(trackArray.size() > 1? View.VISIBLE: View.GONE);

        return true;
    }

    public void setMedia(int rawFileNumber) {
        if (mediaPlayer != null) {
            // Toggles the play box while the old player is still valid, since onCheckedChanged
            // acts on that player at once.
            if (mediaPlayer.isPlaying() || playPauseMediaController.isChecked()) {//if it is playing we use this to stop playing
                playPauseMediaController.toggle();
            }
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        // Replaces the track list for the new page. An empty result means the page has no audio.
        trackArray = GushimishaUtil.readRawFile(rawFileNumber);

        if (trackArray.size() > 0) {
            // The track with the lowest resource id is the one loaded first.
            int mId = trackArray.keyAt(0);
            String mTrack = trackArray.valueAt(0);
            mediaPlayer = MediaPlayer.create(getContext(), mId);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
            progressMediaController.setMax(mediaPlayer.getDuration());
            progressMediaController.setProgress(0);
            handler.postDelayed(this, PROGRESS_UPDATE_TIME);
            mediaControllerCallBack.onMediaAvailable(true);
            trackView.setText(String.valueOf(mTrack.charAt(mTrack.length() - 1)));
            trackView.setVisibility(trackArray.size() > 1 ? View.VISIBLE : View.GONE);
        } else {
            // With no track, the updates stop, the player reference is dropped and the callback is
            // told that audio is unavailable.
            handler.removeCallbacks(this);
            mediaPlayer = null;
            mediaControllerCallBack.onMediaAvailable(false);
        }
    }
}
