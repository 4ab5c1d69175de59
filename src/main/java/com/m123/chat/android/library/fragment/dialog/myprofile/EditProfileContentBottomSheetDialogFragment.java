/*
 * Lets the user pick a photo with the camera or from the gallery, shrinks and rotates it, and
 * uploads it on a background thread. A content type id of 0 uploads a profile picture, and any
 * other id uploads an album image. A click launches one of two activity-result launchers, and each
 * result leaves its image in imageUri. decodeFile reads that URI into a bitmap, and uploadContent
 * sends the bitmap to the Manager on a single-thread executor, then posts the outcome back to the
 * UI thread. imageUri is saved in the instance state so a pending camera capture can still be
 * found after the fragment is recreated.
 */
package com.m123.chat.android.library.fragment.dialog.myprofile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EditProfileContentBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private static final String ARG_CONTENT_TYPE_ID = "arg_content_type_id";
    private static final String STATE_IMAGE_URI = "state_image_uri";

    /**
     * Bound used only to choose the subsample factor, so decoded images can still be larger than
     * this. A 1400x900 image gives a factor of 1 and decodes at full size.
     */
    private static final int IMAGE_DIMENSION_MAX = 1000;

    private int contentTypeId;
    private Manager manager;
    /**
     * Runs uploads one at a time off the main thread. It is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TextView textCamera;
    private TextView textGallery;
    private TextView textTipAuthorized;
    private TextView textTipUnauthorized;
    private TextView textTitle;
    private LinearLayout linearCamera;
    private LinearLayout linearGallery;
    private ProgressBar progressBar;

    ActivityResultLauncher<Intent> cameraLauncher;
    ActivityResultLauncher<Intent> galleryLauncher;
    /**
     * For the camera, this is a MediaStore row created before launch that the camera writes into.
     * For the gallery, it is the content URI returned in the result. decodeFile reads it in both
     * cases.
     */
    private Uri imageUri;

    /**
     * Divides each side by the bound, rounds, and keeps the larger ratio. For 3000x2000,
     * round(3.0)=3 and round(2.0)=2, giving 3, which decodes to about 1000x667. Math.round rounds
     * halves up, so 2500 wide gives 3. Images within the bound keep a factor of 1. The decoder may
     * reduce a factor that is not a power of two.
     */
    private static int calculateInSampleSize(@NonNull BitmapFactory.Options options) {
        int height = options.outHeight, width = options.outWidth, inSampleSize = 1;
        if (height > IMAGE_DIMENSION_MAX || width > IMAGE_DIMENSION_MAX) { inSampleSize = Math.max(Math.round((float) height / IMAGE_DIMENSION_MAX), Math.round((float) width / IMAGE_DIMENSION_MAX)); }
        return inSampleSize;
    }

    /**
     * Without any camera it shows a toast and stops. Otherwise it inserts an empty MediaStore row
     * to get a writable URI. If the insert returns null, nothing is launched and no message is
     * shown.
     */
    private void chooseImageFromCamera() {
        if (!isDeviceSupportCamera()) {
            ViewUtils.showNegativeToast(getActivity(), getString(R.string.settings_profile_picture));
            return;
        }

        Context context = getActivity();
        if (context == null || context.getContentResolver() == null) { return; }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "capture_picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "from_camera");
        imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (imageUri != null) {
            // EXTRA_OUTPUT makes the camera write the full image to imageUri. The result intent
            // therefore carries no bitmap, and the callback decodes from the URI instead.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraLauncher.launch(intent);
        }
    }

    /**
     * Asks for any content with an image MIME type. Failures while launching, such as no app able
     * to handle the intent, are printed and otherwise ignored.
     */
    private void chooseImageFromGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            galleryLauncher.launch(intent);
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Decodes in two passes: first the bounds only, to choose a subsample factor, then the pixels
     * at that factor. The result is then rotated by the MediaStore orientation. It returns null
     * when there is no URI, the fragment is detached, the descriptor is null, the data cannot be
     * decoded, or any exception occurs.
     */
    @Nullable
    private Bitmap decodeFile() {
        Context context = getActivity();
        if (imageUri == null || context == null) { return null; }

        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(imageUri, "r")) {
            if (pfd == null) { return null; }
            FileDescriptor fileDescriptor = pfd.getFileDescriptor();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            options.inSampleSize = calculateInSampleSize(options);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            if (bitmap != null) {
                int orientation = getRotation(context, imageUri);
                return rotate(bitmap, orientation);
            }
        }
        catch (Exception e) { e.printStackTrace(); return null; }

        return null;
    }

    /**
     * Returns 0 when the provider has no ORIENTATION column, the cursor is empty, or anything
     * throws. A missing column makes getColumnIndex return -1, getInt then throws, and the empty
     * catch keeps result at 0. The cursor is always closed in finally.
     */
    private static int getRotation(@NonNull Context context, @NonNull Uri imageUri) {
        Cursor cursor = null;
        int result = 0;

        try {
            String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
            cursor = context.getContentResolver().query(imageUri, projection, null, null, null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                String column = projection[0];
                result = cursor.getInt(cursor.getColumnIndex(column));
            }
        }
        catch (Exception e) {}
        finally { if (cursor != null) { cursor.close(); } }

        return result;
    }

    /**
     * Called from onViewCreated, which comes before onStart. registerForActivityResult has to run
     * before the fragment reaches STARTED.
     */
    private void initActivityResultLaunchers() {
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Bitmap bitmap = decodeFile();
                    if (bitmap != null) { uploadContent(bitmap); }
                    else { ViewUtils.showNegativeToast(getActivity(), getString(R.string.settings_profile_picture_captureFailed)); }
                }
                else {
                    // For a non-OK result, the placeholder MediaStore row made before launch is
                    // deleted and imageUri is cleared. An error toast appears only when the result
                    // is something other than a plain cancel.
                    Context context = getActivity();
                    if (imageUri != null && context != null) { context.getContentResolver().delete(imageUri, null, null); }
                    imageUri = null;
                    if (result.getResultCode() != Activity.RESULT_CANCELED) { ViewUtils.showNegativeToast(getActivity(), getString(R.string.settings_profile_picture_captureFailed)); }
                }
            }
        });

        galleryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // If the result is RESULT_OK but carries no data intent, the code falls to the else-if
            // branch. Since -1 is not RESULT_CANCELED, it shows the invalid-image toast.
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                imageUri = result.getData().getData();
                Bitmap bitmap = decodeFile();
                if (bitmap != null) { uploadContent(bitmap); }
                else { ViewUtils.showNegativeToast(getActivity(), getString(R.string.settings_profile_picture_invalid)); }
            }
            else if (result.getResultCode() != Activity.RESULT_CANCELED) { ViewUtils.showNegativeToast(getActivity(), getString(R.string.settings_profile_picture_invalid)); }
        });
    }

    /**
     * Calls updateTextsTip, so contentTypeId must already have been read in onCreate.
     */
    private void initComponents(@NonNull View view) {
        textTitle = view.findViewById(R.id.EPC_textTitle);
        linearCamera = view.findViewById(R.id.EPC_linear_camera);
        textCamera = view.findViewById(R.id.EPC_text_camera);
        linearGallery = view.findViewById(R.id.EPC_linear_gallery);
        textGallery = view.findViewById(R.id.EPC_text_gallery);
        textTipAuthorized = view.findViewById(R.id.EPC_text_tip_authorized);
        textTipUnauthorized = view.findViewById(R.id.EPC_text_tip_unauthorized);
        progressBar = view.findViewById(R.id.EPC_progressbar);
        ViewUtils.updateTypeFace(new ArrayList<>(Arrays.asList(textTitle, textCamera, textGallery, textTipAuthorized, textTipUnauthorized)));
        updateTextsTip();
    }

    private void initListeners() {
        linearGallery.setOnClickListener(view -> chooseImageFromGallery());
        linearCamera.setOnClickListener(view -> chooseImageFromCamera());
    }

    /**
     * FEATURE_CAMERA_ANY counts any camera, whether front, back or external.
     */
    private boolean isDeviceSupportCamera() { return ChatApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY); }

    /**
     * Storing the id in the arguments lets onCreate read it again when the fragment is recreated.
     * Use 0 for a profile picture and any other value for an album image.
     */
    @NonNull
    public static EditProfileContentBottomSheetDialogFragment newInstance(int contentTypeId) {
        EditProfileContentBottomSheetDialogFragment fragment = new EditProfileContentBottomSheetDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CONTENT_TYPE_ID, contentTypeId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the same bitmap when the angle is 0. Otherwise it builds a new filtered, rotated
     * bitmap: 90 degrees turns 800x600 into 600x800.
     */
    @NonNull
    private static Bitmap rotate(@NonNull Bitmap bitmap, int degree) {
        if (degree == 0 || bitmap == null) { return bitmap; }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Both tips are shown, filled from HTML strings, only when contentTypeId is 0. For any other
     * id they are hidden.
     */
    private void updateTextsTip() {
        textTipAuthorized.setVisibility(contentTypeId == 0 ? View.VISIBLE : View.GONE);
        textTipUnauthorized.setVisibility(contentTypeId == 0 ? View.VISIBLE : View.GONE);

        if (contentTypeId == 0) {
            textTipAuthorized.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.settings_profile_picture_tip_authorized), HtmlCompat.FROM_HTML_MODE_LEGACY));
            textTipUnauthorized.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.settings_profile_picture_tip_unauthorized), HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
    }

    /**
     * Shows the progress bar and disables both choices before the upload starts, so a second pick
     * cannot start another upload meanwhile. The Manager call runs on the executor. An exception
     * becomes error code -1, while 0 means success. The outcome is handled on the UI thread only
     * if the fragment is still added. If it is detached, the task returns without restoring the
     * controls.
     */
    private void uploadContent(Bitmap bitmap) {
        Activity activity = getActivity();
        if (activity == null) { return; }
        activity.runOnUiThread(() -> {
            ViewUtils.activeProgressBar(progressBar, true);
            linearGallery.setEnabled(false);
            linearCamera.setEnabled(false);
        });
        executor.execute(() -> {
            int errorCode = 0;
            try {
                errorCode = (contentTypeId == 0) ? manager.uploadProfilePicture(bitmap) : manager.uploadAlbumImage(bitmap, contentTypeId, 0);
            }
            catch (Exception e) { errorCode = -1; Log.w("manager.uploadPictureProfile", "Error", e); }

            Activity ma = getActivity();
            if ((ma == null) || (!isAdded())) { return; }
            int finalErrorCode = errorCode;
            ma.runOnUiThread(() -> {
                // The view can be destroyed while the upload runs, and onDestroyView then nulls
                // progressBar. That is why this check is needed as well as the one for being
                // added.
                if (!isAdded() || progressBar == null) { return; }
                String stringError = null;
                if (finalErrorCode != 0) {
                    // Three upload codes get specific messages. Every other nonzero code,
                    // including the -1 from an exception, falls to the generic HTTP failure text.
                    switch (finalErrorCode) {
                        case Constants.HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_EXIST:
                            stringError = getString(R.string.settings_profile_picture_alreadyExist);
                            break;

                        case Constants.HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_MODERATION:
                            stringError = getString(R.string.settings_profile_picture_alreadyModeration);
                            break;

                        case Constants.HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_MAX_MEDIA:
                            stringError = getString(R.string.settings_profile_picture_maxMedia);
                            break;

                        default:
                            stringError = getString(R.string.httpFailure);
                            break;
                    }
                }
                else {
                    // On success, a MenuActivity host has its action counter increased. An
                    // analytics event is logged only for profile pictures.
                    if (ma instanceof MenuActivity) { ((MenuActivity)ma).incrCounterAction(); }
                    if (contentTypeId == 0 && ma instanceof MenuActivity) {
                        ((MenuActivity)ma).getFirebaseAnalytics().logEvent("settings_picture_add", null);
                    }
                }

                if (stringError != null) { ViewUtils.showNegativeToast(ma, stringError); }
                else {
                    // On success it sends the upload broadcast and closes the sheet. Any exception
                    // thrown by dismiss is ignored.
                    activity.sendBroadcast(new Intent("com.m123.chat.ACTION_PROFILE_CONTENT_UPLOADED"));
                    try { dismiss(); } catch (Exception ignored) { }
                }

                // Reached on both success and error, so the progress bar is hidden and the
                // controls are re-enabled either way.
                progressBar.setVisibility(View.GONE);
                linearGallery.setEnabled(true);
                linearCamera.setEnabled(true);
            });
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, contentTypeId stays 0 and the sheet behaves as the profile-picture
        // variant.
        if (getArguments() != null) { contentTypeId = getArguments().getInt(ARG_CONTENT_TYPE_ID); }
        // Restoring the saved URI lets a camera result that arrives after recreation still find
        // the captured image.
        if (savedInstanceState != null) { imageUri = savedInstanceState.getParcelable(STATE_IMAGE_URI); }
        manager = ChatApplication.getInstance().getManager();
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_IMAGE_URI, imageUri);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) { return inflater.inflate(R.layout.fragment_edit_profile_content_bottomsheet, container, false); }

    /**
     * Clears the view references so the fragment does not hold views after they are destroyed. The
     * upload callback checks progressBar for null for this reason.
     */
    @Override
    public void onDestroyView() {
        textTitle = null;
        linearCamera = null;
        linearGallery = null;
        textCamera = null;
        textGallery = null;
        textTipAuthorized = null;
        textTipUnauthorized = null;
        progressBar = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // shutdown stops new tasks from being accepted but lets a running upload finish.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Sizes the sheet to 66% of the display height; for example, 2400 px gives 1584 px. The same
     * value is used as the peek height, so the sheet opens at that size. The parent is made
     * transparent.
     */
    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        if (view != null) {
            View parent = (View) view.getParent();
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(parent);
            parent.setBackgroundColor(Color.TRANSPARENT);
            DisplayMetrics metrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int desiredHeight = (int) (metrics.heightPixels * 0.66);
            view.getLayoutParams().height = desiredHeight;
            view.requestLayout();
            behavior.setPeekHeight(desiredHeight);
        }
    }

    /**
     * initComponents must run before initListeners, which attaches click handlers to the views it
     * binds.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initComponents(view);
        initActivityResultLaunchers();
        initListeners();
    }
}
