/*
 * Shows a dialog with an image taken from a drawable resource. Its positive button opens an
 * AdvantagesFragment for a product SKU. Call the setters before display, because display and the
 * positive handler read those fields when they run. DefaultDialog creates the dialog and sends
 * button clicks to the handlers here.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.fragment.AdvantagesFragment;

public class AdvantagePromotionDialog extends DefaultDialog {
    /**
     * Passed to AdvantagesFragment.newInstance; it stays null if setSkuProduct is never called.
     */
    private String skuProduct;
    /**
     * Resource id used as the image background; it is 0 unless setDrawableId runs before display.
     */
    private int drawableId;

    public AdvantagePromotionDialog(Context context) {
        super(context);
    }

    @SuppressLint("InflateParams")
    @Override
    public void display() {
        View v = LayoutInflater.from(this.context).inflate(R.layout.alertdialog_advantage_promotion, null);

        ImageView imageView = v.findViewById(R.id.image);

        imageView.setBackgroundResource(drawableId);

        // The one-argument build makes the dialog cancelable, so the back key closes it.
        super.build(v);
    }

    @Override
    public void onPositiveButtonListener() {
        // On open Advantages
        AdvantagesFragment fragment = AdvantagesFragment.newInstance(this.skuProduct);

        if (context != null) {
            // The cast assumes the context is a FragmentActivity. The fragment replaces whatever
            // is in content_frame and is added to the back stack, so Back returns to the previous
            // screen.
            FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();

            try {
                fm.beginTransaction()
                        .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                        .replace(R.id.content_frame, fragment)
                        .addToBackStack(null)
                        .commit();
            } catch (IllegalStateException exception) {
                fm.beginTransaction()
                        .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                        .replace(R.id.content_frame, fragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss(); // retry allowing state loss when the normal commit fails
            }
        }
    }

    @Override
    public void onNeutralButtonListener() {
        // The neutral button only sets the application's counter to 1000; DefaultDialog.onClick
        // dismisses the dialog afterwards.
        ChatApplication.getInstance().setCounterIT(1000);
    }

    public void setSkuProduct(String skuProduct) {
        this.skuProduct = skuProduct;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }
}
