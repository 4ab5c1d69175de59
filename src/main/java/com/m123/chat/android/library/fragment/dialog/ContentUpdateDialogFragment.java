/*
 * Shows a dialog with three actions on one album content item: make it the profile picture, move
 * it to the other album status, or delete it after a confirmation. Each action disables the three
 * rows, shows the progress bar, and runs its Manager call on a new background thread. The thread
 * then posts a Message to a main-looper handler, with arg1 naming the outcome. The handler passes
 * it to handleMessageOnUi only while the fragment is added and not being removed. On success the
 * dialog sends a broadcast, bumps the MenuActivity counter and dismisses itself; on failure it
 * shows a toast and re-enables the rows.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContentUpdateDialogFragment extends DialogFragment {

  /**
   * Outcome codes carried in Message.arg1 and switched on in handleMessageOnUi; only the toast
   * code also expects msg.obj to hold the error String.
   */
  private static final int MSG_TYPE_DECLARE_CONTENT_AS_PICTURE_PROFILE = 1;
  private static final int MSG_TYPE_MOVE_CONTENT_IN_OTHER_ALBUM = 2;
  private static final int MSG_TYPE_DELETE_CONTENT_ALBUM = 3;
  private static final int MSG_TYPE_TOAST_ERROR = 4;

  private Content content;
  /**
   * Read from the arguments and stays 0 when there are none. A value of 2 shows the move row and
   * picks the private-album label, and moveContentInOtherAlbum derives the target status from it.
   */
  private int contentStatus;

  /**
   * Bound to the main looper so messages sent from worker threads run on the UI thread. It holds
   * the fragment only weakly and drops a message when the fragment is gone, not added, or being
   * removed.
   */
  public static final class SafeHandler extends Handler {

    private final WeakReference<ContentUpdateDialogFragment> weakRef;

    private SafeHandler(ContentUpdateDialogFragment dialog) {
      super(Looper.getMainLooper());
      weakRef = new WeakReference<>(dialog);
    }

    @Override
    public void handleMessage(Message msg) {
      if (msg == null) return;
      ContentUpdateDialogFragment fragment = weakRef.get();
      // Prevents UI updates and dismiss() on a fragment that has been detached or is on its way
      // out.
      if ((fragment != null) && fragment.isAdded() && !fragment.isRemoving()) {
        fragment.handleMessageOnUi(msg);
      }
    }
  }

  /**
   * Taken from the application in onCreate and called from the background threads, never on the UI
   * thread.
   */
  private Manager manager;
  // Handler & dispatcher
  private SafeHandler handler;

  // Views
  private RelativeLayout CU_relative_profile_picture;
  private RelativeLayout CU_relative_move_picture;
  private RelativeLayout CU_relative_delete_picture;
  private ProgressBar CU_progressbar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      // The keys must match those written in newInstance; without arguments, content stays null.
      content = getArguments().getParcelable("BUNDLE_DATA_ALBUM_CONTENT");
      contentStatus = getArguments().getInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS");
    }

    manager = ChatApplication.getInstance().getManager();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // requestFeature only takes effect before the window content is set, and DialogFragment sets
    // it from the view returned here, so the title is removed before inflating; a
    // NullPointerException is ignored.
    try {
      if ((getDialog() != null) && (getDialog().getWindow() != null)) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      }
    } catch (NullPointerException e) {
      // Do nothing
    }

    View v = inflater.inflate(R.layout.dialog_fragment_content_update, container);

    initComponents(v);

    // Setup handler
    handler = new SafeHandler(this);

    // Listeners are attached only after the handler exists, so a worker started by a click has
    // somewhere to post its result.
    onClickListener();

    return v;
  }

  @Override
  public void onDestroyView() {
    // Remove pending messages inside queue
    if (handler != null) {
      // Drops results already queued. Workers that finish later can still post, but SafeHandler's
      // isAdded/isRemoving check filters those.
      handler.removeCallbacksAndMessages(null);
    }

    // Reset listeners
    if (CU_relative_profile_picture != null) {
      CU_relative_profile_picture.setOnClickListener(null);
    }
    if (CU_relative_move_picture != null) {
      CU_relative_move_picture.setOnClickListener(null);
    }
    if (CU_relative_delete_picture != null) {
      CU_relative_delete_picture.setOnClickListener(null);
    }

    // Releases the destroyed view hierarchy so the fragment does not keep it reachable.
    CU_relative_profile_picture = null;
    CU_relative_move_picture = null;
    CU_relative_delete_picture = null;
    CU_progressbar = null;
    super.onDestroyView();
  }

  // ***************** //
  // ** Callbacks   ** //
  // ***************** //

  private void onClickListener() {
    // Each row starts one action; only delete first asks for confirmation.
    CU_relative_profile_picture.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        declareContentToPictureProfile();
      }
    });
    CU_relative_move_picture.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        moveContentInOtherAlbum();
      }
    });
    CU_relative_delete_picture.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showDialogDeleteContentAlbum();
      }
    });
  }

  // ******************* //
  // ** TOOLS METHODS ** //
  // ******************* //

  public static ContentUpdateDialogFragment newInstance(Content content, int contentStatus) {
    // The content goes in with putParcelable, and the same two keys are read back in onCreate and
    // reused as extras in the move and delete broadcasts.
    ContentUpdateDialogFragment fragment = new ContentUpdateDialogFragment();
    Bundle args = new Bundle();
    args.putParcelable("BUNDLE_DATA_ALBUM_CONTENT", content);
    args.putInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS", contentStatus);
    fragment.setArguments(args);
    return fragment;
  }

  private void initComponents(View v) {
    // TextViews
    TextView CU_text_title = v.findViewById(R.id.CU_text_title);
    TextView CU_text_profile_picture = v.findViewById(R.id.CU_text_profile_picture);
    TextView CU_text_move_picture = v.findViewById(R.id.CU_text_move_picture);
    TextView CU_text_delete_picture = v.findViewById(R.id.CU_text_delete_picture);

    // RelativeLayout
    CU_relative_profile_picture = v.findViewById(R.id.CU_relative_profile_picture);
    CU_relative_move_picture = v.findViewById(R.id.CU_relative_move_picture);
    CU_relative_delete_picture = v.findViewById(R.id.CU_relative_delete_picture);

    // ProgressBar
    CU_progressbar = v.findViewById(R.id.CU_progressbar);

    // Adapt the dialog content
    CU_text_move_picture.setText(contentStatus == 2 ? ChatApplication.getInstance().getString(R.string.textViewMoveContentInPrivateAlbum) : ChatApplication.getInstance().getString(R.string.textViewMoveContentInPublicAlbum));

    // RelativeLayout for move_picture is showed only if this content is public
    CU_relative_move_picture.setVisibility(contentStatus == 2 ? View.VISIBLE : View.GONE);

    // Update TypeFaces
    ArrayList<TextView> components = new ArrayList<>(Arrays.asList(CU_text_title, CU_text_profile_picture, CU_text_move_picture, CU_text_delete_picture));
    // Applies the shared typeface to the title and the three action labels.
    ViewUtils.updateTypeFace(components);
  }

  /**
   * Show dialog to confirm deletion of content album
   */
  private void showDialogDeleteContentAlbum() {
    // A local subclass lets the confirm button call the enclosing fragment's deleteContentAlbum,
    // while the negative button only calls forceCancel; display() delegates to the inherited
    // build().
    class CustomDialog extends DefaultDialog {

      public CustomDialog(Context context) {
        super(context, true);
      }

      @Override
      public void onPositiveButtonListener() {
        deleteContentAlbum();
      }

      @Override
      public void onNegativeButtonListener() {
        forceCancel();
      }

      @Override
      public void display() {
        super.build();
      }

    }

    // The host activity is the context; the text values come from application string resources.
    CustomDialog dialog = new CustomDialog(getActivity());
    dialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.textViewContentAlbumDelete));
    dialog.setText(ChatApplication.getInstance().getString(R.string.textViewContentPhotoAlbumDeleteConfirm));
    dialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.dialogDeletePictureYes));
    dialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
    dialog.display();
  }

  /**
   * Declare the content as profile picture
   */
  private void declareContentToPictureProfile() {
    // The loading state is set before the thread starts, so the rows cannot be tapped again while
    // the request runs.
    setVisibilityAndEnableView(true);
    // Dispatch
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // Declare profile picture or update
          int httpCode = manager.declareContentToPictureProfile(content);

          String error = "";
          // An httpCode of 0 counts as success. The moderation constant gets its own message and
          // any other code the generic failure text, e.g. 0 leads to the profile-picture success
          // branch, and the moderation code leads to a toast with the moderation string.
          if (httpCode != 0) {
            error = (httpCode == Constants.HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_MODERATION) ? getString(R.string.settings_profile_picture_alreadyModeration) : getString(R.string.httpFailure);
          }

          // Send message
          Message msg = new Message();
          // An empty error string is the success signal here.
          if (!TextUtils.isEmpty(error)) {
            msg.obj = error;
            msg.arg1 = MSG_TYPE_TOAST_ERROR;
          } else {
            msg.arg1 = MSG_TYPE_DECLARE_CONTENT_AS_PICTURE_PROFILE;
          }
          sendMessage(msg);
        } catch (Exception e) {
          // Any exception, including one from the manager call, becomes a generic failure toast so
          // the UI leaves the loading state.
          e.printStackTrace();
          Message msg = new Message();
          msg.obj = ChatApplication.getInstance().getString(R.string.httpFailure);
          msg.arg1 = MSG_TYPE_TOAST_ERROR;
          sendMessage(msg);
        }
      }
    }).start();
  }

  /**
   * Delete content album
   */
  private void deleteContentAlbum() {
    setVisibilityAndEnableView(true);
    // Dispatch
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Unlike the profile case, no result code is checked; deletion counts as done unless
        // removeContentAlbum throws.
        try {
          // Remove content album
          manager.removeContentAlbum(content);

          // Send message
          Message msg = new Message();
          msg.arg1 = MSG_TYPE_DELETE_CONTENT_ALBUM;
          sendMessage(msg);
        } catch (Exception e) {
          e.printStackTrace();
          Message msg = new Message();
          msg.obj = ChatApplication.getInstance().getString(R.string.httpFailure);
          msg.arg1 = MSG_TYPE_TOAST_ERROR;
          sendMessage(msg);
        }
      }
    }).start();
  }

  /**
   * Move content in other album
   */
  private void moveContentInOtherAlbum() {
    setVisibilityAndEnableView(true);
    // The target flips: 1 becomes 2, and any other value, 2 included, becomes 1. It is final so
    // the worker thread can capture it.
    final int status = (contentStatus == 1) ? 2 : 1;

    // Dispatch
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // Move content album
          manager.moveContentAlbum(content, status);

          // Send message
          Message msg = new Message();
          msg.arg1 = MSG_TYPE_MOVE_CONTENT_IN_OTHER_ALBUM;
          sendMessage(msg);
        } catch (Exception e) {
          e.printStackTrace();
          Message msg = new Message();
          msg.obj = ChatApplication.getInstance().getString(R.string.httpFailure);
          msg.arg1 = MSG_TYPE_TOAST_ERROR;
          sendMessage(msg);
        }
      }
    }).start();
  }

  /**
   * Redirect to UI thread a message
   * @param msg The message to redirect on UI thread
   */
  public void sendMessage(Message msg) {
    // Before onCreateView creates the handler, the message is simply discarded.
    if (handler != null) {
      handler.sendMessage(msg);
    }
  }

  /**
   * Handle the message on UI Thread
   * @param msg The message to update fragment
   */
  private void handleMessageOnUi(Message msg) {
    if (msg != null) {
      switch (msg.arg1) {
        // The profile-picture broadcast carries no extras; receivers only learn that the picture
        // changed.
        case MSG_TYPE_DECLARE_CONTENT_AS_PICTURE_PROFILE:
          // Stop loading
          setVisibilityAndEnableView(false);

          // Send broadcast to notify the profile picture update
          Intent intent = new Intent("com.m123.chat.android.library.PictureProfileUploadEvent");
          if (getActivity() != null) {
            getActivity().sendBroadcast(intent);
            ((MenuActivity) getActivity()).incrCounterAction();
          }

          // dismiss() can throw, for example after the state has been saved; the exception is
          // swallowed and the dialog stays open.
          try {
            dismiss();
          } catch (Exception e) {
            // Do nothing
          }
          break;

        case MSG_TYPE_MOVE_CONTENT_IN_OTHER_ALBUM:
          // Stop loading
          setVisibilityAndEnableView(false);

          // Send broadcast to notify the content move with its status
          Intent intent2 = new Intent("com.m123.chat.android.library.ContentAlbumMoveEvent");

          // The extras hold the content and the original contentStatus, not the new target status,
          // so receivers get the status it was moved away from.
          Bundle bundle2 = new Bundle();
          bundle2.putParcelable("BUNDLE_DATA_ALBUM_CONTENT", content);
          bundle2.putInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS", contentStatus);

          intent2.putExtras(bundle2);
          if (getActivity() != null) {
            getActivity().sendBroadcast(intent2);
            ((MenuActivity) getActivity()).incrCounterAction();
          }

          try {
            dismiss();
          } catch (Exception e) {
            // Do nothing
          }
          break;

        case MSG_TYPE_DELETE_CONTENT_ALBUM:
          // Stop loading
          setVisibilityAndEnableView(false);

          // Send broadcast to notify the content deletion with its status
          Intent intent3 = new Intent("com.m123.chat.android.library.ContentAlbumDeleteEvent");

          // The same keys as newInstance, with the status the content had before deletion.
          Bundle bundle3 = new Bundle();
          bundle3.putParcelable("BUNDLE_DATA_ALBUM_CONTENT", content);
          bundle3.putInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS", contentStatus);

          intent3.putExtras(bundle3);
          if (getActivity() != null) {
            getActivity().sendBroadcast(intent3);
            ((MenuActivity) getActivity()).incrCounterAction();
          }

          try {
            dismiss();
          } catch (Exception e) {
            // Do nothing
          }
          break;

        // The error path leaves the dialog open with the rows re-enabled, so the user can retry.
        case MSG_TYPE_TOAST_ERROR:
          // Stop loading
          setVisibilityAndEnableView(false);

          // Display error
          String errorMsg = (String) msg.obj;
          // A String cast is needed here; every sender of MSG_TYPE_TOAST_ERROR puts the failure
          // text in msg.obj.
          ViewUtils.showNegativeToast(getActivity(), errorMsg);
          break;
      }
    }
  }

  /**
   * Set visibility and enable RelativeLayout and ProgressBar if requested
   * @param activeLoading Indicate if the RelativeLayout must be disabled and ProgressBar active
   */
  private void setVisibilityAndEnableView(boolean activeLoading) {
    // RelativeLayout
    List<RelativeLayout> views = Arrays.asList(CU_relative_profile_picture, CU_relative_move_picture, CU_relative_delete_picture);
    // The rows are enabled exactly when loading is off, and the progress bar is switched the
    // opposite way on the next call.
    ViewUtils.setEnabled(new ArrayList<>(views), !activeLoading);

    // ProgressBar
    ViewUtils.activeProgressBar(CU_progressbar, activeLoading);
  }
}
