/*
 * Shows one album picture in a fragment: create stores the Content in the arguments bundle under
 * "ALBUM", onCreate reads it back and obtains a PictureLoader, and onCreateView inflates the
 * layout, finds the image view and has PictureUtils draw the content into it.
 */
package com.m123.chat.android.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.view.PictureLoader;

public class AlbumFragment extends Fragment
{
    private PictureLoader pictureLoader;
    private Content content;
    private ImageView FA_image_picture;
    
    /**
     * Passing the content through arguments instead of fields lets the system restore it when it
     * recreates the fragment.
     */
    public static AlbumFragment create(Content content)
    {
        AlbumFragment fragment = new AlbumFragment();
        
        Bundle bundle = new Bundle();
        bundle.putParcelable("ALBUM", content);
        fragment.setArguments(bundle);
        
        return fragment;
    }
    
    private void initComponents(ViewGroup v)
    {
        this.FA_image_picture  = (ImageView) v.findViewById(R.id.FA_image_picture);
    }
    
    private void loadImage()
    {
        PictureUtils.displayContent(
                this.pictureLoader,
                this.content,
        		200,
        		288,
                this.FA_image_picture);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
        if (getArguments() != null)
        {
        	// Content stays null if the fragment was built without create and has no arguments.
        	this.content = (Content) getArguments().getParcelable("ALBUM");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_album, container, false);
        initComponents(v);
        // Must run after initComponents, because loadImage draws into FA_image_picture.
        loadImage();
        return v;
    }
    
    @Override
    public void onDestroyView()
    {
        // Drops the destroyed view; the next onCreateView looks it up again.
        this.FA_image_picture  = null;
        super.onDestroyView();
    }
}
