/*
 * Shows each billing product as a RecyclerView row with its image, title, HTML description and a
 * price label, and starts a purchase when a row is tapped. Every holder gets the same
 * MenuActivity, Manager and Handler from the adapter. bindAdv reads subscription state from the
 * Manager to choose the price label. On a tap, purchase applies the rules between the product
 * whose id equals the string resource PP_SUBSCRIPTION_ID and all other products, then hands the
 * chosen product and the handler to MenuActivity.purchaseSubscriptionProduct.
 */
package com.m123.chat.android.library.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.CreateAccountActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.billing.BillingSkuDetails;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.Dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdvantageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<BillingSkuDetails> recyclerViewItems;
    private final Handler handler;
    private final Manager manager;
    private final MenuActivity activity;

    public AdvantageAdapter(List<BillingSkuDetails> recyclerViewItems,
                            MenuActivity activity,
                            Manager manager,
                            Handler handler) {
        // Copied into a new list, so later changes to the caller's list do not change the rows;
        // null becomes an empty list with zero rows.
        this.recyclerViewItems = recyclerViewItems != null ? new ArrayList<>(recyclerViewItems) : new ArrayList<>();
        this.activity = activity;
        this.manager = manager;
        this.handler = handler;
    }

    @Override
    public int getItemCount() {
        return recyclerViewItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates AdvViewHolder.
        AdvViewHolder advViewHolder = (AdvViewHolder) holder;
        BillingSkuDetails recyclerViewItem = recyclerViewItems.get(position);
        advViewHolder.bindAdv(recyclerViewItem);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_advantage, parent, false);
        return new AdvViewHolder(v, activity, manager, handler);
    }

    public static class AdvViewHolder extends RecyclerView.ViewHolder {
        MenuActivity activity;
        LinearLayout linearLayoutAdv;
        ImageView image;
        TextView textTitle;
        TextView textPrice;
        TextView textDescription;

        Manager manager;
        Handler handler;

        public AdvViewHolder(View itemView, MenuActivity activity, Manager manager, Handler handler) {
            super(itemView);
            this.activity = activity;
            this.manager = manager;
            this.handler = handler;
            bindViews(itemView);
        }

        private void bindViews(View itemView) {
            linearLayoutAdv = itemView.findViewById(R.id.linearLayoutAdv);
            image = itemView.findViewById(R.id.Adv_image);
            textTitle = itemView.findViewById(R.id.Adv_text_title);
            textPrice = itemView.findViewById(R.id.Adv_text_price);
            textDescription = itemView.findViewById(R.id.Adv_text_description);
            ViewUtils.updateTypeFace(Arrays.asList(textTitle, textPrice, textDescription));
        }

        /**
         * For the PP_SUBSCRIPTION_ID product, a toast replaces the purchase when all simple
         * advantages are already subscribed, or when at least one is, so only a user with none
         * goes on to buy it. For any other product, the purchase is refused when the
         * PP_SUBSCRIPTION_ID product is already subscribed. The sku comparison ignores case.
         */
        private void purchase(BillingSkuDetails skuDetails) {
            if (skuDetails.getSku().equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))) {
                if (manager.isAllSimpleAdvantagesSubscribed()) {
                    ViewUtils.showNegativeToast(activity, ChatApplication.getInstance().getString(R.string.allAdv_subscribed));
                } else if (manager.isAtLeastOneSimpleAdvantageSubscribed()) {
                    ViewUtils.showNegativeToast(activity, ChatApplication.getInstance().getString(R.string.advInPP_alreadySubscribed));
                } else {
                    activity.purchaseSubscriptionProduct(skuDetails, handler);
                }
            } else {
                if (manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))) {
                    ViewUtils.showNegativeToast(activity, ChatApplication.getInstance().getString(R.string.adv_alreadyInPP));
                } else {
                    activity.purchaseSubscriptionProduct(skuDetails, handler);
                }
            }
        }

        public void bindAdv(BillingSkuDetails advantage) {
            advantage.applyImage(image);
            textTitle.setText(advantage.getTitle());
            textDescription.setText(HtmlCompat.fromHtml(advantage.getDescription(), HtmlCompat.FROM_HTML_MODE_LEGACY));

            // Built by plain concatenation with no separator, so the local price and the period
            // are joined exactly as they are returned.
            String price = advantage.getLocalPrice() + advantage.getSubscriptionPeriod();

            textPrice.setVisibility(View.VISIBLE);

            // A subscribed product shows the adv_subscribed text on a disabled label instead of
            // its price. The label is set in both branches because holders are reused for other
            // products.
            if (manager.isSubscribed(advantage.getSku())) {
                textPrice.setText(ChatApplication.getInstance().getString(R.string.adv_subscribed));
                textPrice.setEnabled(false);
            } else {
                textPrice.setText(price);
                textPrice.setEnabled(true);
            }

            advantage.applyPriceBackground(textPrice);

            // Set on each bind so the listener captures this row's product, not the one a recycled
            // holder showed before. Non-VIP users get the guest dialog pointing to
            // CreateAccountActivity instead of a purchase.
            linearLayoutAdv.setOnClickListener(view -> {
                if (!manager.isVIPUser()) {
                    Dialogs.guestFeatureInformationDialog(activity, CreateAccountActivity.class);
                } else {
                    purchase(advantage);
                }
            });
        }
    }
}
