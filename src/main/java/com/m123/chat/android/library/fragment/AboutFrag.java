/*
 * Shows the About screen: HTML-formatted service, contact and legal texts, plus links that open
 * the privacy, legal, terms, charter and social pages. onCreateView inflates the layout, fills the
 * texts, creates a main-thread handler and wires the click listeners. Tapping the customer-care
 * contact first runs a captcha, whose result comes back through that handler; only a successful
 * result opens the hotline contact dialog. onDestroyView drops pending messages, listeners and
 * view references.
 */
package com.m123.chat.android.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.fragment.dialog.ContactHotlineDialogFragment;
import com.m123.chat.android.library.utils.CaptchaUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class AboutFrag extends Fragment {

    ImageView imgFb;
    ImageView imgTwitter;
    ImageView imgInstagram;
    TextView textPS;
    TextView textLN;
    TextView textCgu;
    TextView textCCContact;
    TextView textCommunityCharter;
    ViewGroup rootView;
    private SafeHandler handler;

    /**
     * Must run before onClickListener, which attaches listeners to the views assigned here. The
     * address text gets the typeface but no text from here.
     */
    private void initComponents(ViewGroup view) {
        TextView textIntro = view.findViewById(R.id.FA_text_service);
        TextView textCustomerCareAddress = view.findViewById(R.id.FA_text_customercare_address);
        textCCContact = view.findViewById(R.id.FA_text_customercare_contact);
        textPS = view.findViewById(R.id.FA_text_privacystatement);
        textLN = view.findViewById(R.id.FA_text_legalnotice);
        textCgu = view.findViewById(R.id.FA_text_cgu);
        textCommunityCharter = view.findViewById(R.id.FA_text_community_charter);
        imgFb = view.findViewById(R.id.FA_img_fb);
        imgTwitter = view.findViewById(R.id.FA_img_twitter);
        imgInstagram = view.findViewById(R.id.FA_img_insta);
        textIntro.setText(HtmlCompat.fromHtml(getString(R.string.aboutService), HtmlCompat.FROM_HTML_MODE_LEGACY));
        textCCContact.setText(HtmlCompat.fromHtml(getString(R.string.aboutCustomerCareContact), HtmlCompat.FROM_HTML_MODE_LEGACY));
        textPS.setText(HtmlCompat.fromHtml(getString(R.string.aboutPrivacyStatement), HtmlCompat.FROM_HTML_MODE_LEGACY));
        textLN.setText(HtmlCompat.fromHtml(getString(R.string.aboutLegalNotice), HtmlCompat.FROM_HTML_MODE_LEGACY));
        textCgu.setText(HtmlCompat.fromHtml(getString(R.string.aboutCGU), HtmlCompat.FROM_HTML_MODE_LEGACY));
        textCommunityCharter.setText(HtmlCompat.fromHtml(getString(R.string.aboutCommunityCharter), HtmlCompat.FROM_HTML_MODE_LEGACY));

        List<TextView> textViews = Arrays.asList(textIntro, textCustomerCareAddress, textCCContact, textPS, textLN, textCgu, textCommunityCharter);
        // Applies the shared typeface to all seven texts, including the intro and address views
        // that are not kept as fields.
        ViewUtils.updateTypeFace(textViews);
    }


    public AboutFrag() {
        // Required empty public constructor
    }

    public static AboutFrag newInstance() {
        return new AboutFrag();
    }

    private void onClickListener() {
        setOpenLinkOnClick(textPS, R.string.privacyStatement_link);
        setOpenLinkOnClick(textLN, R.string.legalNotice_link);
        setOpenLinkOnClick(textCgu, R.string.cgu_link);
        setOpenLinkOnClick(textCommunityCharter, R.string.communityCharter_link);
        setOpenLinkOnClick(imgFb, R.string.facebookLink);
        setOpenLinkOnClick(imgTwitter, R.string.twitterLink);
        setOpenLinkOnClick(imgInstagram, R.string.instagramLink);
        // The handler is passed to the captcha flow so that its result message reaches
        // handleMessageOnUi. The null checks skip the captcha when the fragment is detached or has
        // no handler.
        textCCContact.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null && handler != null) {
                CaptchaUtils.resolveCaptcha(activity, handler, Constants.NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_CUSTOMER_CONTACT);
            }
        });
    }

    private void setOpenLinkOnClick(@NonNull View view, int resId) {
        // Each resource id is looked up as a URL string at click time and opened through ViewUtils
        // with this fragment.
        view.setOnClickListener(v -> ViewUtils.goToUrl(ChatApplication.getInstance().getString(resId), this));
    }

    public void handleMessageOnUi(Message msg) {
        if (msg == null) return;
        // Opens the hotline dialog only when arg1 carries the customer-contact captcha code and
        // obj is Boolean true; any other message, or a false or missing result, is ignored.
        if (msg.arg1 == Constants.NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_CUSTOMER_CONTACT && Boolean.TRUE.equals(msg.obj)) {
            if (getActivity() != null) {
                ViewUtils.goToDialogFragment(getActivity(), ContactHotlineDialogFragment.newInstance(), "fragment_about");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_about, container, false);
        // has menu?
        setHasOptionsMenu(true);
        // view (init components)
        initComponents(rootView);

        // Created after initComponents but before onClickListener, so the contact listener finds a
        // handler while the view exists.
        handler = new SafeHandler(this);

        // listener
        onClickListener();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            // Passing null removes every pending message and callback, so a captcha result that
            // arrives after the view is gone is never delivered.
            handler.removeCallbacksAndMessages(null);
        }

        if (textPS != null) {
            textPS.setOnClickListener(null);
        }
        if (textLN != null) {
            textLN.setOnClickListener(null);
        }
        if (textCgu != null) {
            textCgu.setOnClickListener(null);
        }
        if (textCommunityCharter != null) {
            textCommunityCharter.setOnClickListener(null);
        }
        if (imgFb != null) {
            imgFb.setOnClickListener(null);
        }
        if (imgTwitter != null) {
            imgTwitter.setOnClickListener(null);
        }
        if (imgInstagram != null) {
            imgInstagram.setOnClickListener(null);
        }
        if (textCCContact != null) {
            textCCContact.setOnClickListener(null);
        }


        // Nulling the fields after removing the listeners lets the destroyed view hierarchy be
        // collected even though the fragment object lives on.
        textPS = null;
        textLN = null;
        textCgu = null;
        textCommunityCharter = null;
        imgFb = null;
        imgTwitter = null;
        imgInstagram = null;
        textCCContact = null;
        rootView = null;

        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        FragmentActivity activity = getActivity();
        if (activity instanceof MenuActivity) {
            // Menu gesture off
            ((MenuActivity) activity).manageMenu(R.id.menu_overflow, false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        if (activity instanceof MenuActivity) {
            // on resume layout/..
            ((MenuActivity) activity).onResumeFragment(getClass().getSimpleName());
        }
    }

    /**
     * Delivers messages on the main looper and holds the fragment only weakly, so a pending
     * message does not keep a destroyed fragment reachable.
     */
    public static final class SafeHandler extends Handler {
        private final WeakReference<AboutFrag> weakRef;

        public SafeHandler(AboutFrag frag) {
            super(Looper.getMainLooper());
            weakRef = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) return;
            AboutFrag frag = weakRef.get();
            // Drops the message when the fragment has been collected, is not added, or is being
            // removed, so handleMessageOnUi only runs while the fragment is attached.
            if (frag != null && frag.isAdded() && !frag.isRemoving()) {
                frag.handleMessageOnUi(msg);
            }
        }
    }
}
