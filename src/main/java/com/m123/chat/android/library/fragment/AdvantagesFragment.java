/*
 * Lists purchasable advantages from the billing catalogue and reacts when a purchase completes.
 * newInstance can store a product id in the arguments, and onCreate reads it back. onResume builds
 * the list from the manager's billing details: all of them when there is no product id, otherwise
 * that product plus the subscription. The adapter gets a main-thread handler; a purchase message
 * sent through it updates the activity, then either refreshes the list or leaves the screen.
 * onStop shows the consent alert when it is needed.
 */
package com.m123.chat.android.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.AdvantageAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.billing.BillingSkuDetails;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AppConsentUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class AdvantagesFragment extends Fragment {

    /**
     * When this is null or empty, the full catalogue is shown. A value narrows the list and makes
     * a completed purchase close the screen.
     */
    private String skuProduct;
    private Manager manager;

    private RecyclerView recyclerViewAdv;
    private AdvantageAdapter advantageAdapter;
    TextView textUnsubscribeLink;
    TextView textCGU;
    private SafeHandler handler;

    /**
     * Example: with skuProduct "P" and no advantage subscribed, the result is the subscription
     * entry followed by "P", if both keys exist in the billing map; with an advantage already
     * subscribed, only "P". Missing keys are simply left out, so the list can be empty.
     */
    private ArrayList<BillingSkuDetails> getBillingSkusDetails(@NonNull final Manager manager) {

        ArrayList<BillingSkuDetails> itemsSkus = new ArrayList<>();
        // All skus present
        if (TextUtils.isEmpty(skuProduct)) {
            if (manager.getBillingSkusDetails() != null) {
                // Entries keep the billing map's iteration order.
                for (Map.Entry<String, BillingSkuDetails> entry : manager.getBillingSkusDetails().entrySet()) {
                    itemsSkus.add(entry.getValue());
                }
            }
        }
        // Subscription + product in parameter if exist
        else {
            final String subscriptionId = ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID);
            if (!manager.isAtLeastOneAdvantageSubscribed() && manager.getBillingSkusDetails() != null && manager.getBillingSkusDetails().containsKey(subscriptionId)) {
                itemsSkus.add(manager.getBillingSkusDetails().get(subscriptionId));
            }
            if (manager.getBillingSkusDetails() != null && manager.getBillingSkusDetails().containsKey(skuProduct)) {
                itemsSkus.add(manager.getBillingSkusDetails().get(skuProduct));
            }
        }
        return itemsSkus;
    }

    private void initComponents(@NonNull ViewGroup viewGroup) {

        TextView textTitle = viewGroup.findViewById(R.id.textIntro);
        TextView textTerms = viewGroup.findViewById(R.id.textTerms);
        textUnsubscribeLink = viewGroup.findViewById(R.id.textUnsubscribeLink);
        textCGU = viewGroup.findViewById(R.id.textCGU);
        recyclerViewAdv = viewGroup.findViewById(R.id.recyclerViewAdv);
        final String message = String.format(getString(R.string.adv_intro), getString(R.string.app_name));
        textTitle.setText(message);
        textTerms.setText(HtmlCompat.fromHtml(getString(R.string.adv_terms), HtmlCompat.FROM_HTML_MODE_LEGACY));
        textUnsubscribeLink.setText(HtmlCompat.fromHtml(getString(R.string.adv_unsubscribeLink), HtmlCompat.FROM_HTML_MODE_LEGACY));
        textCGU.setText(HtmlCompat.fromHtml(getString(R.string.adv_CGU), HtmlCompat.FROM_HTML_MODE_LEGACY));

        List<TextView> textViews = Arrays.asList(textTitle, textTerms, textUnsubscribeLink, textCGU);
        ViewUtils.updateTypeFace(new ArrayList<>(textViews));
    }

    public AdvantagesFragment() {
    }

    public static AdvantagesFragment newInstance(String skuProduct) {
        final AdvantagesFragment fragment = new AdvantagesFragment();
        final Bundle args = new Bundle();
        // This key must match the one read in onCreate for the product filter to apply.
        args.putString("SKU_PRODUCT", skuProduct);
        fragment.setArguments(args);
        return fragment;
    }

    public static AdvantagesFragment newInstance() {
        return new AdvantagesFragment();
    }

    private void onClickListener() {
        textUnsubscribeLink.setOnClickListener(v -> {
            // Opens a Google Play support page with the device language as its hl parameter, so
            // the unsubscribe help appears in that language.
            final String message = "https://support.google.com/googleplay/answer/7018481?hl=" + MobileUtils.getLanguage();
            ViewUtils.goToUrl(message, getActivity());
        });


        textCGU.setOnClickListener(v -> {
            String message = getString(R.string.cgu_link);
            if (!TextUtils.isEmpty(message)) {
                // The link's {app_name} placeholder is replaced with this app's name before it
                // opens; an empty link resource does nothing.
                message = message.replace("{app_name}", getString(R.string.app_name));
                ViewUtils.goToUrl(message, getActivity());
            }
        });

    }

    public void handleMessageOnUi(Message msg) {
        // Update SubscribedState
        if (msg != null && msg.arg1 == 100) {
            if (getActivity() != null) {
                MenuActivity menuAck = (MenuActivity) getActivity();
                Purchase purchase = null;
                if (msg.obj != null) {
                    purchase = (Purchase) msg.obj;
                }
                menuAck.updateAdvantagePurchased(purchase);
            }

            // In full-list mode the cards are redrawn to show the new state; in single-product
            // mode the screen goes back to the previous one.
            if (TextUtils.isEmpty(skuProduct)) {
                advantageAdapter.notifyDataSetChanged();
            } else {
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            skuProduct = bundle.getString("SKU_PRODUCT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_advantages, container, false);
        // has menu?
        setHasOptionsMenu(true);
        // view (init components)
        initComponents(viewGroup);

        // Created before onResume builds the adapter, which needs it; without a handler, no
        // adapter is set.
        handler = new SafeHandler(this);

        // listener
        onClickListener();
        return viewGroup;
    }

    @Override
    public void onDestroy() {
        skuProduct = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            // Drops pending purchase messages so that none reach the fragment after its views are
            // gone.
            handler.removeCallbacksAndMessages(null);
        }

        if (recyclerViewAdv != null) {
            // Detaching the adapter means the discarded RecyclerView no longer holds it, or the
            // activity, manager and handler it was given.
            recyclerViewAdv.setAdapter(null);
            recyclerViewAdv = null;
        }
        advantageAdapter = null;
        textUnsubscribeLink = null;
        textCGU = null;

        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        if (getActivity() != null) {
            // Menu gesture off
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // on resume layout/..
            ((MenuActivity) getActivity()).onResumeFragment(getClass().getSimpleName());
        }

        // Runs on every resume, so the list is rebuilt from the manager's current billing details
        // and scrolled to the top each time the screen returns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
        recyclerViewAdv.setLayoutManager(gridLayoutManager);
        if (recyclerViewAdv.getLayoutManager() != null) {
            recyclerViewAdv.getLayoutManager().scrollToPosition(0);
        }
        final ArrayList<BillingSkuDetails> skuItems = getBillingSkusDetails(manager);
        if (handler != null) {
            advantageAdapter = new AdvantageAdapter(skuItems, (MenuActivity) getActivity(), manager, handler);
            recyclerViewAdv.setAdapter(advantageAdapter);
        }
    }

    @Override
    public void onStop() {
        // Consent alert if needed
        AppConsentUtils appConsent = ChatApplication.getInstance().getAppConsent();
        // Checked each time the screen stops, and the alert is shown only when AppConsentUtils
        // reports that it is needed.
        if (appConsent.needToDisplayAlert()) {
            appConsent.displayAlert(getActivity());
        }
        super.onStop();
    }

    /**
     * Delivers messages on the main looper and holds the fragment weakly. Messages are forwarded
     * only while the fragment is added and not being removed, so a late purchase result never
     * reaches a destroyed fragment.
     */
    public static final class SafeHandler extends Handler {
        private final WeakReference<AdvantagesFragment> weakRef;

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg == null) return;

            final AdvantagesFragment ad = weakRef.get();
            if (ad != null && ad.isAdded() && !ad.isRemoving()) {
                ad.handleMessageOnUi(msg);
            }
        }

        /**
         * Private, so only the enclosing fragment creates it, and it is always bound to the main
         * looper.
         */
        private SafeHandler(AdvantagesFragment ad) {
            super(Looper.getMainLooper());
            weakRef = new WeakReference<>(ad);
        }
    }
}
