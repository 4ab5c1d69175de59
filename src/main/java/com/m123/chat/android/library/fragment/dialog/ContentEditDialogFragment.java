/*
 * Lets the user take a photo or pick one from the gallery, then shrinks, rotates and uploads it as
 * a profile picture or an album image. A camera or gallery tap starts an activity through a
 * launcher registered in onCreate, and the result callback decodes the image at imageUri with
 * decodeFile. uploadContent sends the bitmap on a worker thread. The result comes back as a
 * Message to SafeHandler on the main looper, and handleMessageOnUi then shows an error toast or
 * broadcasts an upload event and dismisses. imageUri is shared by capture, decode and rotation,
 * and it is saved across recreation.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ContentEditDialogFragment extends DialogFragment {

    /**
     * Target limit in pixels for both height and width when choosing the decode sample size.
     */
    private static final int IMAGE_DIMENSION_MAX = 1000;
    /**
     * Values carried in Message.arg1 from the upload thread to handleMessageOnUi; the error type
     * also carries the text in msg.obj.
     */
    private static final int MSG_TYPE_TOAST_ERROR = 0x01;
    private static final int MSG_TYPE_UPLOAD_PICTURE_PROFILE = 0x02;
    /**
     * Bundle key for imageUri, so the camera output location survives recreation while the camera
     * app is in front.
     */
    private static final String STATE_IMAGE_URI = "state_image_uri";
    /**
     * Both launchers are registered in onCreate, which is early enough for the Activity Result
     * API, and they are only launched later from click handlers.
     */
    ActivityResultLauncher<Intent> captureImageActivityResultLauncher;
    ActivityResultLauncher<Intent> galleryImageActivityResultLauncher;

    /**
     * Read from the arguments; it stays 0 when there are none. 0 selects a profile picture upload,
     * any other value an album upload that passes this value to the manager.
     */
    private int contentStatus;
    private ProgressBar content_progressbar;
    private RelativeLayout content_relative_camera;
    private RelativeLayout content_relative_gallery;
    /**
     * Created in onCreateView; until then sendMessage drops messages.
     */
    private SafeHandler handler;
    /**
     * Set by captureImage to a new MediaStore row, or by the gallery result to the picked item;
     * decodeFile and getRotation both read it.
     */
    private Uri imageUri;
    private Manager manager;

    /**
     * Needs options already filled by a bounds-only decode. Example: 3000x2000 gives
     * max(round(3.0), round(2.0)) = 3, which BitmapFactory rounds down to the power of two 2, for
     * 1500x1000. 1200x800 gives max(1, 1) = 1, so images slightly over the limit are not reduced.
     */
    private static int calculateInSampleSize (BitmapFactory.Options options) {
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > IMAGE_DIMENSION_MAX || width > IMAGE_DIMENSION_MAX) {
            return Math.max(Math.round(height / (float) IMAGE_DIMENSION_MAX), Math.round(width / (float) IMAGE_DIMENSION_MAX));
        }
        return 1;
    }

    private void captureImage () {
        // Without any camera feature, or without an attached activity, only a toast is shown.
        if (!isDeviceSupportCamera()) {
            ViewUtils.showNegativeToast(getActivity(), ChatApplication.getInstance().getString(R.string.settings_profile_picture));
            return;
        }

        if (getActivity() == null || getActivity().getContentResolver() == null) {
            return;
        }

        // An empty MediaStore row is inserted first so the camera writes its full-size image to a
        // known Uri. The result callback deletes it if the capture does not succeed.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "capture_picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "from_camera");
        imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If the insert returns null, nothing is launched and no message is shown.
        if (imageUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            captureImageActivityResultLauncher.launch(intent);
        }
    }

    private void chooseImageFromGallery () {
        // Any exception from launching, such as no app handling GET_CONTENT, is swallowed, so the
        // tap then does nothing.
        try {
            Intent pickPhoto = new Intent();
            pickPhoto.setType("image/*");
            pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
            galleryImageActivityResultLauncher.launch(pickPhoto);
        } catch (Exception ignored) {}
    }

    /**
     * Returns null when there is no activity, when opening fails, when decoding yields nothing, or
     * on a NullPointerException. Otherwise it returns the downsampled bitmap, rotated by the
     * MediaStore orientation.
     */
    private Bitmap decodeFile () {
        Bitmap bitmap = null;
        Bitmap decodedBitmap = null;
        try {
            try {
                if (getActivity() != null && getActivity().getContentResolver() != null) {
                    ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(imageUri, "r");
                    // A null descriptor throws here and is caught by the outer
                    // NullPointerException handler, so the method returns null.
                    Objects.requireNonNull(parcelFileDescriptor);

                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                    // Decode image size
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds the first pass only fills outWidth and outHeight and
                    // returns null, so decodedBitmap is still null afterwards.
                    options.inJustDecodeBounds = true;
                    decodedBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

                    // Decode with inSampleSize
                    options.inSampleSize = calculateInSampleSize(options);
                    options.inJustDecodeBounds = false;

                    decodedBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

                    parcelFileDescriptor.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Rotation is only looked up when a bitmap was decoded.
            bitmap = decodedBitmap != null ? rotate(decodedBitmap, getRotation(getActivity(), imageUri)) : null;

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns the degrees stored in the orientation column of the first row. It returns 0 when
     * there is no row or the query throws; a missing column makes getColumnIndex return -1, getInt
     * then throws, and the result is 0.
     */
    private static int getRotation (Context context, Uri imageUri) {
        int rotation = 0;
        String orientationColumn = MediaStore.Images.Media.ORIENTATION;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(imageUri, new String[]{orientationColumn}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                rotation = cursor.getInt(cursor.getColumnIndex(orientationColumn));
            }
        } catch (Exception ignored) {
            return 0;
        } finally {
            // The finally block also runs after the early return in the catch, so the cursor is
            // closed on every path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return rotation;
    }

    /**
     * Runs on the main thread through SafeHandler. It first undoes what uploadContent did,
     * re-enabling both buttons and hiding the progress bar, whatever the outcome.
     */
    private void handleMessageOnUi (Message msg) {
        if (msg == null) {
            return;
        }
        List<RelativeLayout> relativeLayouts = Arrays.asList(content_relative_gallery, content_relative_camera);
        ViewUtils.setEnabled(new ArrayList<>(relativeLayouts), true);
        ViewUtils.activeProgressBar(content_progressbar, false);
        switch (msg.arg1) {
            case MSG_TYPE_TOAST_ERROR:
                String errorMessage = (String) msg.obj;
                // An empty or null error text shows no toast, but the buttons are still
                // re-enabled.
                if (!TextUtils.isEmpty(errorMessage)) {
                    ViewUtils.showNegativeToast(getActivity(), errorMessage);
                }
                break;
            case MSG_TYPE_UPLOAD_PICTURE_PROFILE:
                Intent intent;
                // A positive status broadcasts the album event carrying the status. Zero or a
                // negative status broadcasts the profile event with no extras.
                if (contentStatus > 0) {
                    intent = new Intent("com.m123.chat.android.library.ContentAlbumUploadEvent");
                    intent.putExtra("BUNDLE_DATA_ALBUM_CONTENT_STATUS", contentStatus);
                } else {
                    intent = new Intent("com.m123.chat.android.library.PictureProfileUploadEvent");
                }
                if (getActivity() != null) {
                    getActivity().sendBroadcast(intent);
                }
                // dismiss can throw, for example IllegalStateException once state has been saved;
                // the exception is ignored and the dialog stays open.
                try {
                    dismiss();
                } catch (Exception ignored) {}
                break;
        }
    }

    private void initComponents (@NonNull View v) {
        content_relative_camera = v.findViewById(R.id.content_relative_camera);
        content_relative_gallery = v.findViewById(R.id.content_relative_gallery);
        TextView content_text_title = v.findViewById(R.id.content_text_title);
        TextView content_text_info_authorized = v.findViewById(R.id.content_text_info_authorized);
        TextView content_text_info_unauthorized = v.findViewById(R.id.content_text_info_unauthorized);
        TextView content_text_camera = v.findViewById(R.id.content_text_camera);
        TextView content_text_gallery = v.findViewById(R.id.content_text_gallery);
        content_progressbar = v.findViewById(R.id.content_progressbar);

        // The authorized tip is hidden for album uploads and shown for profile uploads.
        content_text_info_authorized.setVisibility(contentStatus > 0 ? View.GONE : View.VISIBLE);
        content_text_info_authorized.setText(HtmlCompat.fromHtml(ChatApplication
                .getInstance()
                .getString(R.string.settings_profile_picture_tip_authorized), HtmlCompat.FROM_HTML_MODE_LEGACY));
        content_text_info_unauthorized.setText(HtmlCompat.fromHtml(ChatApplication
                .getInstance()
                .getString(R.string.settings_profile_picture_tip_unauthorized), HtmlCompat.FROM_HTML_MODE_LEGACY));

        ArrayList<TextView> textList = new ArrayList<>(Arrays.asList(content_text_title, content_text_info_authorized, content_text_info_unauthorized, content_text_camera, content_text_gallery));
        ViewUtils.updateTypeFace(textList);
    }

    /**
     * Needs an attached activity as well as any camera, front or back.
     */
    private boolean isDeviceSupportCamera () {
        return getActivity() != null && ChatApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Sets no arguments, so contentStatus stays 0 and the dialog uploads a profile picture.
     */
    @NonNull
    public static ContentEditDialogFragment newInstance () {
        return new ContentEditDialogFragment();
    }

    private void onClickListener () {
        content_relative_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                captureImage();
            }
        });

        content_relative_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                chooseImageFromGallery();
            }
        });
    }

    private void registerActivityCallBack () {
        captureImageActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult (ActivityResult result) {
                        // On success the camera wrote to imageUri through EXTRA_OUTPUT, so the
                        // returned intent data is not read.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Bitmap bitmap = decodeFile();
                            if (bitmap == null) {
                                ViewUtils.showNegativeToast(getActivity(), ChatApplication.getInstance().getString(R.string.settings_profile_picture_captureFailed));
                                return;
                            }
                            uploadContent(bitmap);
                        } else {
                            // On cancel or failure the placeholder row from captureImage is
                            // removed and imageUri cleared. A toast appears only for codes other
                            // than RESULT_CANCELED.
                            if (imageUri != null && getActivity() != null && getActivity().getContentResolver() != null) {
                                getActivity().getContentResolver().delete(imageUri, null, null);
                            }
                            imageUri = null;
                            if (result.getResultCode() != Activity.RESULT_CANCELED) {
                                ViewUtils.showNegativeToast(getActivity(), ChatApplication.getInstance().getString(R.string.settings_profile_picture_captureFailed));
                            }
                        }
                    }
                });

        galleryImageActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult (ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // The picked content Uri replaces imageUri, so decodeFile and
                            // getRotation both read the chosen item.
                            imageUri = result.getData().getData();
                            Bitmap bitmap = decodeFile();
                            if (bitmap == null) {
                                ViewUtils.showNegativeToast(getActivity(), ChatApplication.getInstance().getString(R.string.settings_profile_picture_invalid));
                                return;
                            }
                            uploadContent(bitmap);
                        } else if (result.getResultCode() != Activity.RESULT_CANCELED) {
                            ViewUtils.showNegativeToast(getActivity(), ChatApplication.getInstance().getString(R.string.settings_profile_picture_invalid));
                        }
                    }
                });
    }

    /**
     * Returns the source unchanged for angle 0 or a null source. Otherwise it builds a new
     * filtered bitmap; for example, 90 degrees on 1500x1000 gives 1000x1500.
     */
    private static Bitmap rotate (Bitmap source, int angle) {
        if (angle != 0 && source != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        return source;
    }

    /**
     * Disabling both choices while the progress bar runs blocks a second pick until
     * handleMessageOnUi re-enables them. The network call runs off the main thread.
     */
    private void uploadContent (Bitmap bitmap) {
        List<RelativeLayout> relativeLayouts = Arrays.asList(content_relative_gallery, content_relative_camera);
        ViewUtils.setEnabled(new ArrayList<>(relativeLayouts), false);
        ViewUtils.activeProgressBar(content_progressbar, true);
        Runnable runnable = new Runnable() {
            @Override
            public void run () {
                try {
                    String errorMessage = "";
                    int res;
                    // Zero means a profile picture upload. The host activity is cast to
                    // MenuActivity for analytics, so any other host throws and lands in the catch
                    // below.
                    if (contentStatus == 0) {
                        if (getActivity() != null) {
                            ((MenuActivity) getActivity()).getFirebaseAnalytics().logEvent("settings_picture_add", null);
                        }
                        res = manager.uploadProfilePicture(bitmap);
                    } else {
                        res = manager.uploadAlbumImage(bitmap, contentStatus, 0);
                    }

                    // 0 is success and counts an action on the host. Three known server codes map
                    // to their own messages, and every other value gets the generic failure text.
                    switch (res) {
                        case 0: // OK
                            if (getActivity() != null) {
                                ((MenuActivity) getActivity()).incrCounterAction();
                            }
                            break;
                        case Constants.HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_EXIST:
                            errorMessage = getString(R.string.settings_profile_picture_alreadyExist);
                            break;
                        case Constants.HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_MODERATION:
                            errorMessage = getString(R.string.settings_profile_picture_alreadyModeration);
                            break;
                        case Constants.HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_MAX_MEDIA:
                            errorMessage = getString(R.string.settings_profile_picture_maxMedia);
                            break;
                        default:
                            errorMessage = getString(R.string.httpFailure);
                    }

                    // An empty errorMessage marks success, which selects the upload message type
                    // instead of an error.
                    Message msg = new Message();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        msg.obj = errorMessage;
                        msg.arg1 = MSG_TYPE_TOAST_ERROR;
                    } else {
                        msg.arg1 = MSG_TYPE_UPLOAD_PICTURE_PROFILE;
                    }
                    sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.obj = ChatApplication.getInstance().getString(R.string.httpFailure);
                    msg.arg1 = MSG_TYPE_TOAST_ERROR;
                    sendMessage(msg);
                }
            }
        };

        // The thread reaches the UI only through sendMessage and the handler bound to the main
        // looper.
        new Thread(runnable).start();
    }

    /**
     * Default constructor needed when creating static newInstance().
     * Fragments requires a no-arg constructor so that the system can
     * invoke it during recreation when the fragment is outside a parent activity.
     */
    public ContentEditDialogFragment () {
        super();
    }

    /**
     * Restores contentStatus and imageUri before registering the launchers. A capture result that
     * arrives after recreation can then still find the photo.
     */
    @Override
    public void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            contentStatus = getArguments().getInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS");
        }
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable(STATE_IMAGE_URI);
        }
        manager = ChatApplication.getInstance().getManager();
        registerActivityCallBack();
    }

    @Override
    public void onSaveInstanceState (@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a recreated fragment would get RESULT_OK from the camera with a null
        // imageUri and fail to decode.
        outState.putParcelable(STATE_IMAGE_URI, imageUri);
    }

    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        try {
            // requestFeature must come before the window content is set, which is why it runs here
            // before the layout is inflated. The NullPointerException catch covers an absent
            // dialog or window.
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (NullPointerException ignored) {}

        View view = inflater.inflate(R.layout.dialog_fragment_content_edit, container);
        initComponents(view);
        // Created after the views are found, because handled messages update those views.
        handler = new SafeHandler(this);
        onClickListener();
        return view;
    }

    @Override
    public void onDestroyView () {
        // Pending messages are dropped so handleMessageOnUi does not run against the views cleared
        // below. The click listeners are removed before their views are released.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (content_relative_camera != null) {
            content_relative_camera.setOnClickListener(null);
        }
        if (content_relative_gallery != null) {
            content_relative_gallery.setOnClickListener(null);
        }
        content_relative_camera = null;
        content_relative_gallery = null;
        content_progressbar = null;
        super.onDestroyView();
    }

    /**
     * Called from the upload thread; Handler.sendMessage can be used from any thread. Before
     * onCreateView the message is silently dropped.
     */
    public void sendMessage (Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Bound to the main looper. A weak reference keeps a queued message from holding the fragment
     * alive, and messages are forwarded only while the fragment is added and not being removed.
     */
    public static final class SafeHandler extends Handler {
        private final WeakReference<ContentEditDialogFragment> weakRef;

        private SafeHandler (ContentEditDialogFragment contentEditDialogFragment) {
            super(Looper.getMainLooper());
            weakRef = new WeakReference<>(contentEditDialogFragment);
        }

        @Override
        public void handleMessage (Message msg) {
            if (msg == null) {
                return;
            }
            ContentEditDialogFragment contentEditDialogFragment = weakRef.get();
            if (contentEditDialogFragment != null && contentEditDialogFragment.isAdded() && !contentEditDialogFragment.isRemoving()) {
                contentEditDialogFragment.handleMessageOnUi(msg);
            }
        }

    }

    /**
     * Stores the status under the same key onCreate reads. Because it lives in the arguments, it
     * survives when the system recreates the fragment.
     */
    @NonNull
    public static ContentEditDialogFragment newInstance (int contentStatus) {
        ContentEditDialogFragment contentEditDialogFragment = new ContentEditDialogFragment();
        Bundle args = new Bundle();
        args.putInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS", contentStatus);
        contentEditDialogFragment.setArguments(args);
        return contentEditDialogFragment;
    }

}
