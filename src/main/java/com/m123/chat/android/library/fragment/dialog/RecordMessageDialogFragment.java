/*
 * Shows a dialog where the user records a voice message of up to 15 seconds for a selected user,
 * plays it back and uploads it. The record button runs startRecord, which checks the audio
 * permission, builds a MediaRecorder and a cache file path in mediaRecorderReady, and starts a
 * countdown that ends in stopRecord. Play creates a MediaPlayer and a runnable that polls it every
 * 100 ms to move the seek bar. Send uploads the file on a background thread, and the result comes
 * back as a Message through SafeHandler to handleMessageOnUi on the main thread. Button states are
 * set only through enableAndVisibilityViews, and the static recorderFileName is shared by every
 * instance of the dialog.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.PermissionUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class RecordMessageDialogFragment extends DialogFragment {

    // constant
    private static final String RECORD_FILE_PREFIX = "Audio";
    /**
     * Prefix and extension build each file name in mediaRecorderReady and also form the filter in
     * deleteAllFiles, so changing either one changes which cache files get cleaned up.
     */
    private static final String RECORD_FILE_EXTENSION = ".mp4";

    /**
     * Limit in milliseconds (15000 = 15 s); it caps the MediaRecorder, sets the CountDownTimer
     * length and gives the first timer label.
     */
    private static final int RECORD_MAX_DURATION = 15000;

    // update seekBar
    private Handler seekBarHandler = null;
    /**
     * Created once and reused across playbacks; setAudioProgress only clears its pause flag when
     * it already exists.
     */
    RunnableUpdateSeekBarProgress runnableUpdateSeekBarProgress = null;
    /**
     * Player positions in milliseconds, kept as doubles and cast back to long or int for display
     * and seek bar.
     */
    double current_pos, total_duration;

    // record
    int  second = 0, minute = 0;

    // layout
    ImageView R_image_picture, R_image_stop, R_image_play, R_image_record;;
    TextView  R_text_pseudo_age, R_text_location, R_text_stop, R_text_record, R_text_play, R_text_timer, R_text_current_progress_play, R_text_total_progress_play, R_button_send;
    SeekBar R_seekbar_progress_play;
    LinearLayout R_linear_progress_play;
    ProgressBar R_progressbar;

    // manager
    private Manager manager;

    // picture loader
    private PictureLoader pictureLoader;

    // variable
    private static final int MSG_TYPE_TOAST_ERROR       = 1;
    /**
     * Both values travel in Message.arg1 and are read back by handleMessageOnUi.
     */
    private static final int MSG_TYPE_SOUND_UPLOADED    = 2;

    // user
    private User selectedUser;

    // record
    MediaRecorder mediaRecorder;
    MediaPlayer mediaPlayer;
    CountDownTimer countDownTimer;

    /**
     * Static, so the path survives the fragment being recreated; onResume uses it to decide
     * whether play and send are enabled, and mediaRecorderReady deletes the file it names before
     * making a new one.
     */
    private static String recorderFileName = null;

    // handler
    private SafeHandler handler;

    // safe handler
    public static final class SafeHandler extends Handler {
        /**
         * A weak reference lets a pending message not keep a closed dialog in memory, and the main
         * looper means the upload thread's result is handled on the UI thread.
         */
        private final WeakReference<RecordMessageDialogFragment> weakRef;

        private SafeHandler(RecordMessageDialogFragment instance) {
            super(Looper.getMainLooper());
            weakRef = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(Message message) {
            if (message != null) {
                RecordMessageDialogFragment instance = weakRef.get();
                // handleMessageOnUi touches views and getActivity, so the message is dropped
                // unless the fragment is still attached and not being removed.
                if (instance != null && instance.isAdded() && !instance.isRemoving()) {
                    instance.handleMessageOnUi(message);
                }
            }
        }
    }

    /************
     * RUNNABLE *
     ************/

    // runnable update seekBar progress
    public class RunnableUpdateSeekBarProgress implements Runnable {

        /**
         * When true, run still reposts itself but stops reading the player.
         */
        private boolean pause;

        @Override
        public void run() {
            // Position reads are wrapped because the player may be in a state where
            // getCurrentPosition throws IllegalStateException.
            if (mediaPlayer != null) {
                if (!pause) {
                    // current position
                    try {
                        current_pos = mediaPlayer.getCurrentPosition();
                        R_text_current_progress_play.setText(timeConversion((long) current_pos));
                        R_seekbar_progress_play.setProgress((int) current_pos);
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                }
            }

            // check the new position after 100ms
            seekBarHandler.postDelayed(this, 100);
        }

        public void setPause(boolean pause) {
            this.pause = pause;
        }
    }

    /*********
     * VOIDS *
     *********/

    // delete all temporary files
    private void deleteAllFiles() {
        // Chooses the directory the same way mediaRecorderReady does, external cache when storage
        // is mounted, else internal cache, so the same files are found.
        String recorderFileDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            recorderFileDir = getActivity().getExternalCacheDir().getAbsolutePath();
        else
            recorderFileDir = getActivity().getCacheDir().getAbsolutePath();

        FilenameFilter textFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return (name.startsWith(RECORD_FILE_PREFIX) && name.endsWith(RECORD_FILE_EXTENSION));
            }
        };

        File[] files = new File(recorderFileDir).listFiles(textFilter);

        // listFiles returns null when the directory is missing or cannot be read, so nothing is
        // deleted then.
        if (files != null) {
            for (File file : files)
                file.delete();

        }
    }

    // enabled and visibility views
    private void enableAndVisibilityViews(boolean enabledRecord, boolean enabledStop,
                                          boolean enabledPlay, boolean visibleSend,
                                          boolean visibleTimer, boolean visibleProgress) {

        // Flags in order: record, stop and play enabled, send visible, timer visible, progress row
        // visible; each button gets the drawable that matches its state.
        R_image_record.setEnabled(enabledRecord);
        R_image_record.setBackgroundResource(enabledRecord ? R.drawable.record_enable : R.drawable.record_disable);

        R_image_stop.setEnabled(enabledStop);
        R_image_stop.setBackgroundResource(enabledStop ? R.drawable.stop_enable : R.drawable.stop_disable);

        R_image_play.setEnabled(enabledPlay);
        R_image_play.setBackgroundResource(enabledPlay ? R.drawable.play_enable : R.drawable.play_disable);

        // Send uses INVISIBLE so its space stays in the layout, while timer and progress row use
        // GONE.
        R_button_send.setVisibility(visibleSend ? View.VISIBLE : View.INVISIBLE);
        R_text_timer.setVisibility(visibleTimer ? View.VISIBLE : View.GONE);
        R_linear_progress_play.setVisibility(visibleProgress ? View.VISIBLE : View.GONE);

        // When both timer and progress row would be GONE, the timer becomes INVISIBLE so the slot
        // keeps its height; for example the flags (true, false, true, true, false, false) end with
        // the timer INVISIBLE.
        if (R_text_timer.getVisibility() == View.GONE && R_linear_progress_play.getVisibility() == View.GONE)
            R_text_timer.setVisibility(View.INVISIBLE);

    }

    // handle message on ui
    private void handleMessageOnUi(Message message) {
        if (message != null) {
            // Both branches hide the progress bar and restore the recorded state: record and play
            // enabled, send visible.
            if (message.arg1 == MSG_TYPE_TOAST_ERROR) {
                ViewUtils.activeProgressBar(R_progressbar, false);
                enableAndVisibilityViews(true, false, true, true, false, false);
                // toast bad
                String text = (String) message.obj;
                // obj holds the error string set by validateRecord.
                ViewUtils.showNegativeToast(getActivity(), text);
            } else if (message.arg1 == MSG_TYPE_SOUND_UPLOADED) {
                ViewUtils.activeProgressBar(R_progressbar, false);
                enableAndVisibilityViews(true, false, true, true, false, false);

                // send broadcast
                Intent intentSoundUploaded = new Intent("com.m123.chat.android.library.SoundUploadedEvent");
                // Other parts of the app can react to this broadcast action after a successful
                // upload.
                if (getActivity() != null) {
                    getActivity().sendBroadcast(intentSoundUploaded);
                }

                // Any exception from file cleanup or dismiss is swallowed so the message handler
                // does not crash.
                try {
                    deleteAllFiles();
                    dismiss();
                } catch (Exception e) {
                }
            }
        }
    }


    // init components
    private void initComponents(View view) {
        R_image_picture = view.findViewById(R.id.R_image_picture);
        R_text_pseudo_age = view.findViewById(R.id.R_text_pseudo_age);
        R_text_location = view.findViewById(R.id.R_text_location);
        R_text_timer = view.findViewById(R.id.R_text_timer);
        R_linear_progress_play = view.findViewById(R.id.R_linear_progress_play);
        R_text_current_progress_play = view.findViewById(R.id.R_text_current_progress_play);
        R_seekbar_progress_play = view.findViewById(R.id.R_seekbar_progress_play);
        R_text_total_progress_play = view.findViewById(R.id.R_text_total_progress_play);
        R_image_stop = view.findViewById(R.id.R_image_stop);
        R_image_record = view.findViewById(R.id.R_image_record);
        R_image_play = view.findViewById(R.id.R_image_play);
        R_text_stop = view.findViewById(R.id.R_text_stop);
        R_text_record = view.findViewById(R.id.R_text_record);
        R_text_play = view.findViewById(R.id.R_text_play);
        R_button_send = view.findViewById(R.id.R_button_send);
        R_progressbar = view.findViewById(R.id.R_progressbar);

        // The send label is parsed as HTML so markup in the string resource is rendered.
        R_button_send.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.send), HtmlCompat.FROM_HTML_MODE_LEGACY));
        // timeConversion(15000) gives 00:15 before any recording starts.
        R_text_timer.setText(timeConversion(RECORD_MAX_DURATION));

        // Record limit time
        second = (RECORD_MAX_DURATION / 1000) + 1;

        // type face
        List<TextView> views = Arrays.asList(R_text_pseudo_age, R_text_location, R_text_current_progress_play, R_text_total_progress_play,
                R_text_stop, R_text_record, R_text_play, R_text_timer, R_button_send);
        // Copied into an ArrayList so a resizable list is handed to updateTypeFace.
        List<TextView> arr = new ArrayList<>(views);
        ViewUtils.updateTypeFace(arr);
    }

    // load user
    private void loadUser() {
        // A profile picture is loaded when the user has content, otherwise an avatar is shown.
        if (selectedUser.getContent() != null)
            UserUtils.updateProfilePictureImageView(selectedUser, Constants.USERS_PICTURE_XSIZEDP, Constants.USERS_PICTURE_YSIZEDP, pictureLoader, R_image_picture);
        else
            UserUtils.updateProfileWithAvatarImageView(selectedUser, R_image_picture);

        UserUtils.updatePseudoAndAgeTextView(selectedUser, R_text_pseudo_age);
        // Location text is built relative to the logged-in user from the manager.
        UserUtils.updateLocationTextView(selectedUser, manager.getUser(), R_text_location);
    }

    // media recorder ready
    private void mediaRecorderReady() {

        // MediaRecorder needs source, then output format, then encoder, then output file, all
        // before prepare; reordering these calls makes prepare fail.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The recorder stops writing at 15 s on its own; the countdown timer separately calls
        // stopRecord to update the buttons.
        mediaRecorder.setMaxDuration(RECORD_MAX_DURATION);

        // delete last sound record if exist
        if (!TextUtils.isEmpty(recorderFileName)) {
            File f = new File(recorderFileName);
            if (f.exists())
                f.delete();
        }

        recorderFileName = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            recorderFileName = getActivity().getExternalCacheDir().getAbsolutePath() + "/";
        else
            recorderFileName = getActivity().getCacheDir().getAbsolutePath() + "/";

        // Name is prefix, own profile id, A, target profile id, A, seconds since epoch, extension;
        // for ids 12 and 34 at second 1000 it becomes Audio12A34A1000.mp4.
        recorderFileName += RECORD_FILE_PREFIX + manager.getUser().getProfileId() + "A" + selectedUser.getProfileId() + "A" + (System.currentTimeMillis() / 1000) + RECORD_FILE_EXTENSION;
        mediaRecorder.setOutputFile(recorderFileName);
    }

    // instance
    public static RecordMessageDialogFragment newInstance(User user) {
        // The user goes into the arguments under the key USER and onCreate reads it back from
        // there.
        RecordMessageDialogFragment fragment = new RecordMessageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("USER", user);
        fragment.setArguments(bundle);
        return fragment;
    }

    // onClick listener
    private void onClickListener() {

        R_image_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRecord();
            }
        });

        R_image_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopRecord();
            }
        });

        R_image_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playRecord();
            }
        });

        R_button_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateRecord();
            }
        });
    }

    // play record
    private void playRecord() {
        // During playback every button is disabled and only the progress row shows; the completion
        // listener or the failure path restores them.
        enableAndVisibilityViews(false, false, false, false, false, true);

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(recorderFileName);
            mediaPlayer.prepare();
            mediaPlayer.start();

            // On completion the recorded state comes back and the player and seek bar polling are
            // released.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    enableAndVisibilityViews(true, false, true, true, false, false);
                    releaseMediaPlayer();
                }
            });

        } catch (IOException e) {
            // Only IOException is caught; the player is freed and the buttons restored before
            // returning, so setAudioProgress is not reached.
            Timber.e("mediaPlayer.prepare() failed");
            mediaPlayer.release();
            mediaPlayer = null;
            enableAndVisibilityViews(true, false, true, true, false, false);
            return;
        }

        // Called only after start succeeds, because it reads the player's duration.
        setAudioProgress();
    }

    // release media player
    private void releaseMediaPlayer() {
        // Pending updates are removed and paused before the player is released so the runnable
        // does not read a released player.
        if (seekBarHandler != null)
            seekBarHandler.removeCallbacks(runnableUpdateSeekBarProgress);

        if (runnableUpdateSeekBarProgress != null)
            runnableUpdateSeekBarProgress.setPause(true);

        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;

            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        }
    }

    // release media recorder
    private void releaseMediaRecorder() {
        // The timer is cancelled first so its onFinish cannot call stopRecord again after the
        // recorder is gone.
        if (countDownTimer != null)
            countDownTimer.cancel();

        if (mediaRecorder != null) {
            try {
                // stop throws a RuntimeException when no valid audio was captured, for example
                // when stopped right after start; it is logged and release still runs.
                mediaRecorder.stop();
            } catch (RuntimeException re) {
                re.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    // set audio progress
    private void setAudioProgress() {

        // The seek bar max is the duration in milliseconds, so the polled position can be set as
        // progress directly.
        current_pos = 0;
        total_duration = mediaPlayer.getDuration();

        R_seekbar_progress_play.setProgress(0);
        R_text_total_progress_play.setText(timeConversion((long) total_duration));
        R_text_current_progress_play.setText(timeConversion((long) current_pos));

        R_seekbar_progress_play.setMax((int) total_duration);

        // A fresh Handler is made for each playback; releaseMediaPlayer removes the runnable from
        // it before the next one.
        seekBarHandler = new Handler(Looper.getMainLooper());
        if (runnableUpdateSeekBarProgress != null) {
            runnableUpdateSeekBarProgress.setPause(false);
        } else {
            runnableUpdateSeekBarProgress = new RunnableUpdateSeekBarProgress();
        }

        seekBarHandler.postDelayed(runnableUpdateSeekBarProgress, 100);
    }

    // show timer
    private void showTimer() {
        // Runs 15000 ms with a tick every 1000 ms; when it finishes, stopRecord runs just as if
        // stop had been pressed.
        countDownTimer = new CountDownTimer(RECORD_MAX_DURATION, 1000) {

            public void onTick(long millisUntilFinished) {
                // second starts at 16, so the first tick shows 00:15 and later ticks count down
                // from there.
                second--;
                R_text_timer.setText(String.format(Locale.getDefault(), "%02d:%02d", minute, second));
            }

            public void onFinish() {
                stopRecord();
            }
        };

        countDownTimer.start();
    }

    // start record
    private void startRecord() {

        // Without the permission a request with code 3 is made and nothing is recorded; the user
        // must press record again once it is granted.
        if (!PermissionUtils.isSelfPermissionGranted(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            PermissionUtils.requestRecordAudioPermission(getActivity(), 3, false, false);
            return;
        }

        // While recording only stop is enabled and the timer is shown.
        enableAndVisibilityViews(false, true, false, false, true, false);
        mediaRecorderReady();

        // Prepare and start failures are only logged; the countdown still starts and stop still
        // releases the recorder afterwards.
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IllegalStateException e) {
            Timber.e("mediaRecorder.start() is called before mediaRecorder.prepare()");
            e.printStackTrace();
        } catch (IOException e) {
            Timber.e("mediaRecorder.prepare() failed");
            e.printStackTrace();
        }

        // Record limit time
        second = (RECORD_MAX_DURATION / 1000) + 1;
        R_text_timer.setText(timeConversion(RECORD_MAX_DURATION));
        showTimer();
    }

    // stop record
    private void stopRecord() {
        // Stopping restores the recorded state with play and send available.
        enableAndVisibilityViews(true, false, true, true, false, false);
        releaseMediaRecorder();
    }

    // time conversion, minutes are always shown as 00
    private String timeConversion(long millis) {
        // The cast applies to millis before the modulo; seconds are millis % 60000 / 1000, so
        // 15000 gives 00:15 and 75000 also gives 00:15, which matches the 15 s cap.
        return String.format(Locale.getDefault(), "%02d:%02d", 0, (int) millis % (1000 * 60) / 1000);
    }

    // validate record
    private void validateRecord() {
        // All controls are disabled during upload, and releaseMediaRecorder stops any recording
        // still running so the file is finished before it is read.
        enableAndVisibilityViews(false, false, false, false, false, false);
        releaseMediaRecorder();

        final File recorderFile = new File(recorderFileName);
        ViewUtils.activeProgressBar(R_progressbar, true);

        // The upload runs on a new thread so the main thread does not block; a result of 0 counts
        // as success and anything else as failure.
        Thread thread = new Thread(new Runnable() {

            public void run() {
                int result = manager.uploadSound(recorderFile.getName(), recorderFile);
                Message msg = new Message();

                if (result == 0) {
                    msg.arg1 = MSG_TYPE_SOUND_UPLOADED;
                } else {
                    msg.arg1 = MSG_TYPE_TOAST_ERROR;
                    // The text comes from the application rather than the fragment, so it resolves
                    // even if the fragment is detached by then.
                    msg.obj = ChatApplication.getInstance().getString(R.string.httpFailure);
                }

                // sendMessage drops the message when no handler exists.
                sendMessage(msg);
            }

        });

        thread.start();
    }

    /********************
     * OVERRIDE METHODS *
     ********************/

    // on create
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Manager, picture loader and selected user are all needed before onCreateView, which uses
        // them in loadUser.
        super.onCreate(savedInstanceState);

        // manager
        manager = ChatApplication.getInstance().getManager();

        // picture loader
        pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());

        // get data from arguments
        if (getArguments() != null)
            this.selectedUser = getArguments().getParcelable("USER");
    }

    // on create view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // layout root
        ViewGroup layoutRoot = (ViewGroup) inflater.inflate(R.layout.fragment_record_message, container, false);
        // Views must be found before handler, user data and listeners are set up, since those
        // steps use them.
        setHasOptionsMenu(true);

        // init component
        initComponents(layoutRoot);

        // handler
        handler = new SafeHandler(this);

        // user
        loadUser();

        // onClickListener
        onClickListener();

        // views
        enableAndVisibilityViews(true, false, false, false, false, false);

        return layoutRoot;

    }

    // on destroy
    @Override
    public void onDestroy() {

        // Releases the recorder and player again in case onPause or onDestroyView left them;
        // usually both are already null here.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch(IllegalStateException ise) {
            }

            // release recorder
            mediaRecorder.release();
            mediaRecorder = null;
        }

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();

            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (runnableUpdateSeekBarProgress != null) {
            runnableUpdateSeekBarProgress = null;
        }

        // References are dropped so the destroyed fragment does not hold the runnable or its
        // handler.
        seekBarHandler = null;

        super.onDestroy();
    }

    // on destroy view
    @Override
    public void onDestroyView() {
        // Pending seek bar updates and undelivered upload results are cleared before the views
        // they touch are nulled below.
        if (seekBarHandler != null) {
            seekBarHandler.removeCallbacksAndMessages(null);
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // release MediaRecorder
        releaseMediaRecorder();

        // release player
        releaseMediaPlayer();

        // Every matching file in the cache is deleted, including an unsent take; the static path
        // may then name a missing file, which onResume checks.
        deleteAllFiles();

        if (R_button_send != null)
            R_button_send.setOnClickListener(null);
        if (R_image_play != null)
            R_image_play.setOnClickListener(null);
        if (R_image_stop != null)
            R_image_stop.setOnClickListener(null);
        if (R_image_record != null)
            R_image_record.setOnClickListener(null);

        // View fields are cleared so the destroyed view hierarchy is not kept alive by the
        // fragment.
        R_button_send = null;
        R_image_picture = null;
        R_image_stop = null;
        R_image_record = null;
        R_image_play = null;
        R_linear_progress_play = null;
        R_text_pseudo_age = null;
        R_text_location = null;
        R_text_stop = null;
        R_text_record = null;
        R_text_play = null;
        R_text_timer = null;
        R_text_current_progress_play = null;
        R_text_total_progress_play = null;
        R_seekbar_progress_play = null;
        R_progressbar = null;

        super.onDestroyView();
    }

    // on pause
    @Override
    public void onPause() {
        // release MediaRecorder
        releaseMediaRecorder();

        // release player
        releaseMediaPlayer();
        // Leaving the screen stops recording and playback, but the recorded file stays for when
        // the dialog resumes.
        super.onPause();
    }

    // on resume
    @Override
    public void onResume() {
        super.onResume();
        ((MenuActivity) getActivity()).forceBannerAdInvisible();

        // analytics
        if (getActivity() != null) {
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(), "Voice Record", getClass().getSimpleName());
        }

        // If the last recording still exists, play and send become available; otherwise only
        // record is enabled.
        if (!TextUtils.isEmpty(recorderFileName)) {
            File file = new File(recorderFileName);
            if (file != null && file.exists())
                enableAndVisibilityViews(true, false, true, true, false, false);
            else
                enableAndVisibilityViews(true, false, false, false, false, false);
        } else {
            enableAndVisibilityViews(true, false, false, false, false, false);
        }
    }

    // send message
    public void sendMessage(Message message) {
        // handler is null until onCreateView runs, and then the message is dropped.
        if (handler != null)
            handler.sendMessage(message);
    }
}
