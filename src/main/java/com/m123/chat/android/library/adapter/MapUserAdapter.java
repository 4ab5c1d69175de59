/*
 * Supplies rows for a list of users shown from the map. getView inflates list_item_map only when
 * there is no view to recycle, and caches the child lookups in a ViewHolder stored as the row's
 * tag. Each bind then fills the photo or avatar, status, pseudo, age and location, buddy icon and,
 * unless the app is men-only, the dating gender icon. Tapping the row or its message icon collects
 * the dialogs of all listed users, opens a ChatPagerFrag at the tapped position with back-stack
 * support, then hides the map fragment's popup.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.ChatPagerFrag;
import com.m123.chat.android.library.fragment.CustomMapFragment;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapUserAdapter extends ArrayAdapter<User>{
	
	private LayoutInflater inflater ;
	private ArrayList<User> listUserMap = null;
	private Activity activity;
	private Manager manager;
	private PictureLoader pictureLoader;
    private CustomMapFragment mapFragment;
	
	public MapUserAdapter(ArrayList<User> listUserMap, Activity activity, Manager manager, PictureLoader pictureLoader, CustomMapFragment mapFragment){
		super(activity, 0, listUserMap);
		// Le layout rempli
		this.inflater = LayoutInflater.from(activity);
		this.listUserMap = listUserMap;
		this.activity = activity;
		this.manager = manager;
		this.pictureLoader = pictureLoader;
        this.mapFragment = mapFragment;
	}
	
	
	@Override
	public int getCount(){
		// A null list reports zero rows, so getView is never asked for a position.
		return (listUserMap != null)?listUserMap.size():0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		ViewHolder holder = null;
		View rowView = convertView;

		if(convertView == null) {
			// Le holder va se charger de faire le lien avec le layout
			holder = new ViewHolder();
			// Le layout que l'on souhaite remplir
			rowView = inflater.inflate(R.layout.list_item_map, null);
			
			holder.imageViewPhoto =   (ImageView) rowView.findViewById(R.id.imageViewPhoto); 
			holder.imageViewStatus =  (ImageView) rowView.findViewById(R.id.imageViewStatus);
			holder.textViewLogin =    (TextView)  rowView.findViewById(R.id.textViewLogin);
			holder.textViewAgeCountry = (TextView)  rowView.findViewById(R.id.textViewAgeCountry);
			holder.imageViewBuddy =   (ImageView) rowView.findViewById(R.id.imageViewBuddy);
			holder.imageViewSearch =  (ImageView) rowView.findViewById(R.id.imageViewSearch);	
			holder.imageView =  (ImageView) rowView.findViewById(R.id.imageViewMessage);
			List<TextView> textView = Arrays.asList(holder.textViewLogin, holder.textViewAgeCountry);
			ViewUtils.updateTypeFace(new ArrayList<>(textView));

			// On sauvegarde le holder avec son layout
			rowView.setTag(holder);
		} else {
			// Sinon on récupère le holder de la vue
			holder = (ViewHolder) rowView.getTag();
		}

		final User user = listUserMap.get(position);

		// Users with content get their picture loaded at the configured size through
		// pictureLoader; the others get an avatar image.
		if(user.getContent()!=null){
			UserUtils.updateProfilePictureImageView(user, Constants.USERS_PICTURE_XSIZEDP, Constants.USERS_PICTURE_YSIZEDP, pictureLoader, holder.imageViewPhoto);
		}else {
			UserUtils.updateProfileWithAvatarImageView(user, holder.imageViewPhoto);
		}
		UserUtils.updateStatusImageView(user, holder.imageViewStatus);
		UserUtils.updatePseudoTextView(user, holder.textViewLogin);
		UserUtils.updateLocationAndAgeTextView(manager, user, holder.textViewAgeCountry);
		// Visibility is set in both directions, so a recycled row does not keep another user's
		// buddy icon.
		holder.imageViewBuddy.setVisibility(manager.isBuddy(user.getPersistentId()) ? View.VISIBLE : View.GONE);
        if(!manager.isAppOnlyForMan()){
            UserUtils.updateDatingGenderImageView(user, holder.imageViewSearch);
        }

        // Listeners are reassigned on every bind so they capture this row's current position
        // rather than that of the row this view last showed.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				goToChatAndProfile(position);
			}
		});
		
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToChatAndProfile(position);
			}
		});

		return rowView;
	}

	@Override
	public User getItem(int position){
		return listUserMap.get(position);
	}

	@Override
	public long getItemId(int position){
		// Row ids are simply positions, so they change whenever the list order changes.
		return position;
	}


	/**
	 * Builds the dialog list from every listed user for which manager.getDialog returns non-null,
	 * then opens the chat pager on top of content_frame. The tapped position is passed through
	 * unchanged.
	 */
	private void goToChatAndProfile(int position) {
		ArrayList<Dialog> listDialog = new ArrayList<Dialog>();
		for(User user : listUserMap){
			Dialog dialog = manager.getDialog(user);
			if(dialog!=null){
				listDialog.add(dialog);
			}
		}

		ChatPagerFrag newFragment = ChatPagerFrag.newInstance(listDialog, position, "PROFILE");

		// Requires the adapter's activity to be a FragmentActivity, since the cast would fail
		// otherwise.
		FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        // commit throws IllegalStateException once the activity has saved its state. The retry
        // uses commitAllowingStateLoss, which still runs the transaction but may lose it if the
        // activity is later restored.
        try {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                    .add(R.id.content_frame, newFragment).addToBackStack(null).commit();
        }catch(IllegalStateException e){
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                    .add(R.id.content_frame, newFragment).addToBackStack(null).commitAllowingStateLoss();
        }

        // Runs after either commit path, so the popup closes whenever the chat fragment is added.
        mapFragment.hidePopupWindow();
	}

	public static class ViewHolder	{
		ImageView imageViewPhoto;
		ImageView imageViewStatus;
		TextView textViewLogin;
		TextView textViewAgeCountry;
		ImageView imageViewBuddy;
		ImageView imageViewSearch;
		ImageView imageView;

		/**
		 * Private, so only getView in the enclosing adapter creates holders.
		 */
		private ViewHolder() {}
	}
}
