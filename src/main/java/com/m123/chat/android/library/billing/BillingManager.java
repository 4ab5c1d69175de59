package com.m123.chat.android.library.billing;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;
import com.m123.chat.android.library.business.Manager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Google Play Billing for the subscription SKUs of one MenuActivity. Every request waits for the
 * connection to the Play service, which is opened on first use. Play results arrive on the main
 * thread.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /**
     * arg1 of the message posted to the purchase handler when a purchase flow ends.
     */
    private static final int MSG_PURCHASE_UPDATED = 100;

    private final MenuActivity activity;
    private final BillingClient billingClient;
    private Handler purchaseHandler;

    /**
     * Requests made while the connection is being opened. They run once it is ready, and are
     * dropped if it fails (a waiting purchase is then answered as not bought).
     */
    private final List<Runnable> pendingRequests = new ArrayList<>();
    private boolean isConnecting = false;
    /**
     * A purchase flow waits for the connection; if it fails, the purchase is answered as not
     * bought.
     */
    private boolean isPurchaseWaiting = false;

    /**
     * Opens the connection and queries the Play details of the subscription SKUs.
     */
    public BillingManager(MenuActivity activity) {
        this.activity = activity;
        this.billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        executeServiceRequest(this::querySkuDetailsAsync);
    }

    public void endConnection() {
        pendingRequests.clear();
        billingClient.endConnection();
    }

    /**
     * Starts the Play purchase screen. When the flow ends, a message with arg1 = 100 is posted to
     * the handler, with the purchase as obj, or null when nothing was bought (cancelled, failed or
     * still pending).
     */
    public void purchaseFlow(SkuDetails skuDetails, Handler handler) {
        this.purchaseHandler = handler;
        isPurchaseWaiting = true;
        executeServiceRequest(() -> {
            isPurchaseWaiting = false;
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "launchBillingFlow error: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                sendPurchaseMessage(null);
            }
        });
    }

    /**
     * Refreshes the subscribed state of every subscription SKU. A SKU is subscribed when Play
     * holds a completed purchase of it. Otherwise the last real-time developer notification state
     * known by the server decides, and with neither the SKU is not subscribed. The states are
     * written to the manager and the preferences by BillingUtils.updateSubscribed, then the
     * activity updates its ads.
     */
    public void querySubscriptionPurchasesAsync() {
        executeServiceRequest(() -> billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        updateSubscriptions(purchases);
                    } else {
                        Log.w(TAG, "queryPurchasesAsync error: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    }
                }));
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                querySubscriptionPurchasesAsync();
            }
            sendPurchaseMessage(null);
        }
    }

    /**
     * Acknowledges a completed purchase that is not yet acknowledged; Play refunds purchases left
     * unacknowledged.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "acknowledgePurchase error: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                }
            });
        }
    }

    /**
     * Runs the request at once when the connection is ready. Otherwise it is queued and a single
     * connection attempt is made for all queued requests.
     */
    private void executeServiceRequest(Runnable request) {
        if (billingClient.isReady()) {
            request.run();
            return;
        }

        pendingRequests.add(request);
        if (!isConnecting) {
            isConnecting = true;
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    isConnecting = false;
                    List<Runnable> requests = new ArrayList<>(pendingRequests);
                    pendingRequests.clear();
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Runnable pendingRequest : requests) {
                            pendingRequest.run();
                        }
                    } else {
                        Log.w(TAG, "startConnection error: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                        if (isPurchaseWaiting) {
                            isPurchaseWaiting = false;
                            sendPurchaseMessage(null);
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // The next request opens a new connection.
                    isConnecting = false;
                }
            });
        }
    }

    private Manager getManager() {
        return ChatApplication.getInstance().getManager();
    }

    /**
     * Only a completed purchase is granted. A pending one gives nothing until Play completes it.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            acknowledgePurchase(purchase);
            for (String sku : purchase.getSkus()) {
                BillingUtils.updateSubscribed(getManager(), activity.getAppPreferences(), sku, true);
            }
            sendPurchaseMessage(purchase);
        } else {
            sendPurchaseMessage(null);
        }
    }

    /**
     * Puts the Play localized price and the raw SkuDetails JSON in the manager's SKU details.
     */
    private void querySkuDetailsAsync() {
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(BillingUtils.getSubscriptionSkus())
                .setType(BillingClient.SkuType.SUBS)
                .build();
        billingClient.querySkuDetailsAsync(skuDetailsParams, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                LinkedHashMap<String, BillingSkuDetails> billingSkusDetails = getManager().getBillingSkusDetails();
                if (billingSkusDetails != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        BillingSkuDetails billingSkuDetails = billingSkusDetails.get(skuDetails.getSku());
                        if (billingSkuDetails != null) {
                            billingSkuDetails.setLocalPrice(skuDetails.getPrice());
                            billingSkuDetails.setOriginalJson(skuDetails.getOriginalJson());
                        }
                    }
                }
            } else {
                Log.w(TAG, "querySkuDetailsAsync error: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            }
        });
    }

    private void sendPurchaseMessage(Purchase purchase) {
        if (purchaseHandler != null) {
            Message message = purchaseHandler.obtainMessage();
            message.arg1 = MSG_PURCHASE_UPDATED;
            message.obj = purchase;
            purchaseHandler.sendMessage(message);
        }
    }

    /**
     * The server states are read on a new thread, because Manager.getLastRTDNProductsState makes a
     * network call (it returns null for a guest). The results are applied on the main thread.
     */
    private void updateSubscriptions(List<Purchase> purchases) {
        final Set<String> purchasedSkus = new HashSet<>();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchasedSkus.addAll(purchase.getSkus());
                acknowledgePurchase(purchase);
            }
        }

        new Thread(() -> {
            ArrayList<LastRTDNProductState> lastRTDNProductsState = null;
            try {
                lastRTDNProductsState = getManager().getLastRTDNProductsState();
            } catch (Exception e) {
                Log.w(TAG, "getLastRTDNProductsState error", e);
            }
            final ArrayList<LastRTDNProductState> productsState = lastRTDNProductsState;

            activity.runOnUiThread(() -> {
                // The activity may have been closed while the server was answering.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                Manager manager = getManager();
                AppPreferences appPreferences = activity.getAppPreferences();
                List<String> skus = BillingUtils.getSubscriptionSkus();
                if (skus != null) {
                    for (String sku : skus) {
                        if (purchasedSkus.contains(sku)) {
                            BillingUtils.updateSubscribed(manager, appPreferences, sku, true);
                        } else {
                            LastRTDNProductState productState = null;
                            if (productsState != null) {
                                for (LastRTDNProductState state : productsState) {
                                    if (state != null && sku.equalsIgnoreCase(state.getSku())) {
                                        productState = state;
                                    }
                                }
                            }
                            if (productState != null) {
                                BillingUtils.updateSubscribed(manager, appPreferences, sku, productState.getState());
                            } else {
                                BillingUtils.updateSubscribed(manager, appPreferences, sku, false);
                            }
                        }
                    }
                }
                activity.updateAdvantagePurchased(null);
            });
        }).start();
    }

}
