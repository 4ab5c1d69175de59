/*
 * Fetches profiles that have a picture on a background thread and shows them as vertically
 * snapping cards in a RecyclerView. onCreateView binds the views, creates a main-thread
 * SafeHandler and starts loadUsers. The worker thread posts a Message whose arg1 picks what
 * handleMessageOnUi does: show a toast, stop the progress bar, or build the cards in
 * firstLoadGridView. Loaded profiles live in the static users list, which the card callbacks read
 * by position and onDestroy clears. Each card can open a chat, send an ice-breaker message, or
 * scroll on to the next card.
 */
package com.m123.chat.android.library.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.ProfilePictureSwipeAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.handler.SendMessageHandler;
import com.m123.chat.android.library.utils.IceBreakerGenerator;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ProfilePictureSwipeFragment extends Fragment {

    /**
     * Codes carried in Message.arg1 from the loading thread to handleMessageOnUi; a toast message
     * also carries its text in obj.
     */
    private static final int MSG_TYPE_TOAST = 0;
    private static final int MSG_TYPE_END_LOADING = 1;
    private static final int MSG_TYPE_LOAD_PAGER = 2;
    ConstraintLayout PU_constraint;
    private ProgressBar PU_progress_wait;
    private RecyclerView PU_recyclerView;
    private Manager manager;
    private SafeHandler handler;
    /**
     * True from the start of loadUsers until firstLoadGridView or an error message resets it;
     * while true, chat clicks are ignored.
     */
    private Boolean loadingInProgress = false;
    private PictureLoader pictureLoader;
    /**
     * Static, so it is shared by every instance of this fragment; the worker thread replaces it
     * and the main thread reads it.
     */
    private static ArrayList<User> users;

    public ProfilePictureSwipeFragment() {
    }

    public static ProfilePictureSwipeFragment newInstance() {
        return new ProfilePictureSwipeFragment();
    }

    /**
     * Runs on the main thread once loading has finished. An empty list hides the RecyclerView and
     * switches the container from the primary-text color to the background color.
     */
    private void firstLoadGridView() {
        if (users == null) {
            users = new ArrayList<>();
        }
        PU_recyclerView.setVisibility(!users.isEmpty() ? View.VISIBLE : View.GONE);
        PU_constraint.setBackgroundColor(!users.isEmpty() ? ChatApplication.getInstance().getResources().getColor(R.color.color_primary_text) : ChatApplication.getInstance().getResources().getColor(R.color.background));
        if (!users.isEmpty()) {
            // Preloads each picture at 200 wide by 333 high: 200 * 5 / 3.0 is 333.33, which rounds
            // to 333.
            PictureUtils.preLoadProfilePicture(pictureLoader, users, 200, (int) Math.round(200 * 5 / 3.0), 0);
            // The fragment may have been detached or its view destroyed while loading, so the
            // adapter is only built when both still exist.
            if (getActivity() != null && isAdded() && PU_recyclerView != null) {
                //Création d'une nouvelle carte
                ProfilePictureSwipeAdapter adapter = new ProfilePictureSwipeAdapter(users, getActivity(), pictureLoader, new ProfilePictureSwipeAdapter.OnSwipeActionListener() {
                    @Override
                    public void onChatClicked(final int position) {
                        // Any exception while opening the chat is caught and ignored, so a failed
                        // click simply does nothing.
                        try {
                            // The position is checked against the current list because users can
                            // be replaced by another load or cleared by onDestroy.
                            if (!loadingInProgress && users != null && !users.isEmpty() && (position < users.size())) {
                                Dialog dialog = manager.getDialog(users.get(position));
                                if (isAdded()) {
                                    ArrayList<Dialog> dialogs = new ArrayList<>();
                                    dialogs.add(dialog);
                                    ChatPagerFrag fragment = ChatPagerFrag.newInstance(dialogs, position, "CHAT");
                                    if (getActivity() != null) {
                                        FragmentManager fm = getActivity().getSupportFragmentManager();
                                        try {
                                            // Hides this fragment and adds the chat on top, with a
                                            // back-stack entry so that Back returns to the cards.
                                            fm.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right).hide(ProfilePictureSwipeFragment.this).add(R.id.content_frame, fragment).addToBackStack(null).commit();
                                        } catch (IllegalStateException e) {
                                            // If the normal commit throws IllegalStateException,
                                            // the chat is added again without hiding this fragment
                                            // and committed with state loss allowed.
                                            fm.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right).add(R.id.content_frame, fragment).addToBackStack(null).commitAllowingStateLoss();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onIceBreakerClicked(int position) {
                        if (users == null || position < 0 || position >= users.size()) {
                            return;
                        }
                        User profile = users.get(position);
                        User userOwner = manager.getUser();
                        // The ice-breaker text is built from the current user's own nickname, age,
                        // country and department, not from the target profile.
                        String message = IceBreakerGenerator.generateMessage(userOwner.getNickname(), userOwner.getAge(), userOwner.getCountry(), userOwner.getDepartment());
                        SendMessageHandler sendHandler = new SendMessageHandler(manager);
                        manager.sendMessage(sendHandler, message, profile);
                        // After sending, the card moves on just as if it had been passed.
                        onPassClicked(position);
                    }

                    @Override
                    public void onPassClicked(int position) {
                        // Scrolls to the next card; on the last card, where position + 1 equals
                        // the size, a toast says there are no more profiles.
                        if (users != null && position + 1 < users.size()) {
                            PU_recyclerView.smoothScrollToPosition(position + 1);
                        } else {
                            Toast.makeText(getActivity(), "Plus de profils", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                PU_recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                //PagerSnapHelper permet au recyclerview de ignorer la vitesse du scroll USER et de replacer la carte au centre
                SnapHelper snapHelper = new PagerSnapHelper();
                snapHelper.attachToRecyclerView(PU_recyclerView);
                PU_recyclerView.setAdapter(adapter);
            }
        }
        setLoadingInProgress(false);
    }

    private void initComponents(ViewGroup view) {
        PU_constraint = view.findViewById(R.id.PU_constraint);
        PU_progress_wait = view.findViewById(R.id.PU_progress_wait);
        PU_recyclerView = view.findViewById(R.id.PU_recyclerView);
    }

    /**
     * Asks for profiles with a picture, of the gender derived from the current user, starting at
     * offset 0. The network call runs on a new thread, and its result reaches the UI only through
     * sendMessage.
     */
    private void loadUsers() {
        final User current_user = manager.getUser();

        final CriteriaUser criteriaUser = new CriteriaUser();
        criteriaUser.setGender(UserUtils.convertDatingGenderToGender(current_user));
        criteriaUser.setHasProfilePicture(true);
        // Set before the thread starts so that the progress bar shows and chat clicks are blocked
        // straight away.
        setLoadingInProgress(true);
        new Thread(new Runnable() {
            public void run() {
                Message message = new Message();
                String txt = "";
                try {
                    int status = manager.getProfiles(0, criteriaUser);
                    switch (status) {
                        case 0:
                            // On status 0, users becomes a shallow clone of the manager's list, so
                            // later changes to that list do not alter the cards; a null or empty
                            // result gives an empty list.
                            users = new ArrayList<>();
                            if (manager.getProfilesByCriteria() != null && !manager.getProfilesByCriteria().isEmpty()) {
                                users = (ArrayList<User>)manager.getProfilesByCriteria().clone();
                            }

                            // reconnectUser also runs on success. For the two session errors, txt
                            // stays empty, so MSG_TYPE_LOAD_PAGER is still sent and the cards are
                            // built from whatever users already holds.
                            manager.reconnectUser(getActivity(), pictureLoader);
                            break;
                        case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
                            manager.reconnectUser(getActivity(), pictureLoader);
                            break;
                        case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
                            manager.reconnectUser(getActivity(), pictureLoader);
                            break;

                        // Any other status sets the failure text, which turns the reply into a
                        // toast message.
                        default:
                            txt = getString(R.string.httpFailure);
                            break;
                    }
                    if (!txt.isEmpty()) {
                        message.arg1 = MSG_TYPE_TOAST;
                        message.obj = txt;
                    } else {
                        message.arg1 = MSG_TYPE_LOAD_PAGER;
                    }

                } catch (Exception e) {
                    // An exception, including one from getString when the fragment is detached,
                    // only stops the progress bar: no toast appears and no cards are built.
                    e.printStackTrace();
                    message.arg1 = MSG_TYPE_END_LOADING;
                }
                // Dropped without effect if onDestroyView has already cleared the handler.
                sendMessage(message);
            }

        }).start();
    }

    /**
     * Keeps the flag and the progress bar in step; every caller shown runs on the main thread.
     */
    private void setLoadingInProgress(boolean loadingInProgress) {
        this.loadingInProgress = loadingInProgress;
        ViewUtils.activeProgressBar(PU_progress_wait, loadingInProgress);
    }

    /**
     * Toast and end-loading messages clear the loading flag here, while load-pager clears it
     * inside firstLoadGridView. Unknown codes are ignored.
     */
    public void handleMessageOnUi(Message message) {
        if (message != null) {
            switch (message.arg1) {
                case MSG_TYPE_TOAST:
                    String txt = (String) message.obj;
                    if (!TextUtils.isEmpty(txt)) {
                        ViewUtils.showNegativeToast(getActivity(), txt.toString());
                    }
                    setLoadingInProgress(false);
                    break;
                case MSG_TYPE_END_LOADING:
                    setLoadingInProgress(false);
                    break;

                case MSG_TYPE_LOAD_PAGER:
                    firstLoadGridView();

                    break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both are set before anything else uses them, since loadUsers and the card adapter rely
        // on them.
        manager = ChatApplication.getInstance().getManager();
        pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_profile_picture_swipe, container, false);
        setHasOptionsMenu(true);
        initComponents(root);
        // The handler must exist before loadUsers because the worker thread posts through it; each
        // new view makes a new handler and starts a fresh load.
        handler = new SafeHandler(this);
        loadUsers();

        return root;
    }

    @Override
    public void onDestroy() {
        // Because users is static, this clears the list for every instance, not only this one.
        if (users != null) {
            users.clear();
            users = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            // Removing queued messages and nulling the field means a late result is dropped,
            // either in sendMessage or here, instead of touching released views.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (PU_recyclerView != null) {
            // Detaching the adapter lets the RecyclerView release its card views before the view
            // references are nulled.
            PU_recyclerView.setAdapter(null);
        }
        PU_progress_wait = null;
        PU_recyclerView = null;
        PU_constraint = null;
        super.onDestroyView();
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, Boolean.FALSE);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).onResumeFragment(this.getClass().getSimpleName(), false);
            // The title is the app name in upper case, made bold through HTML.
            getActivity().setTitle(HtmlCompat.fromHtml("<b>" + ChatApplication.getInstance().getString(R.string.app_name).toUpperCase() + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
            setHasOptionsMenu(true);
            if (getView() != null) {
                // Lets the root view take focus in touch mode, then requests focus for it.
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();
            }
        }
    }

    public void sendMessage(Message message) {
        // Read once into a local, so onDestroyView nulling the field between the check and the
        // call cannot cause a NullPointerException.
        SafeHandler currentHandler = handler;
        if (currentHandler != null) {
            currentHandler.sendMessage(message);
        }
    }


    /**
     * Delivers messages on the main looper and holds the fragment only weakly, so a queued message
     * does not keep a destroyed fragment alive.
     */
    public static final class SafeHandler extends Handler {

        private final WeakReference<ProfilePictureSwipeFragment> weakRef;

        private SafeHandler(ProfilePictureSwipeFragment fragment) {
            super(Looper.getMainLooper());
            this.weakRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            if (message != null) {
                ProfilePictureSwipeFragment fragment = weakRef.get();
                // Messages that arrive after the fragment is collected, detached or being removed
                // are dropped.
                if (fragment != null && fragment.isAdded() && !fragment.isRemoving()) {
                    fragment.handleMessageOnUi(message);
                }
            }
        }
    }
}
