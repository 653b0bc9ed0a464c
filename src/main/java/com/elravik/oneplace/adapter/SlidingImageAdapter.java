/*
 * Feeds a ViewPager with one header card per ShowsModel: instantiateItem inflates the card, fills
 * its image, show title and latest episode title, adds it to the pager and returns the view itself
 * as the page key. isViewFromObject and destroyItem rely on that key, and tapping a card's image
 * opens that show's detail screen.
 */
package com.elravik.oneplace.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.elravik.oneplace.R;
import com.elravik.oneplace.activity.MainActivity;
import com.elravik.oneplace.fragment.MinistryDetailFragment;
import com.elravik.oneplace.model.ShowsModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SlidingImageAdapter extends PagerAdapter {

    private ArrayList<ShowsModel> HEADER;
    private LayoutInflater inflater;
    private Context context;


    public SlidingImageAdapter(Context context,ArrayList<ShowsModel> HEADER) {
        this.context = context;
        this.HEADER=HEADER;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Read on every call, so the pager sees the list's current size; HEADER must not be null.
        return HEADER.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        View myImageLayout = inflater.inflate(R.layout.allministries_homeview_header, view, false);
        // Both fonts are loaded from assets again each time a page is built.
        final Typeface typeface_bold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        ImageView head_image = (ImageView) myImageLayout.findViewById(R.id.show_image);
        TextView episode_title = (TextView) myImageLayout.findViewById(R.id.episode_title);
        episode_title.setTypeface(typeface_bold);
        TextView show_title = (TextView) myImageLayout.findViewById(R.id.show_title);
        show_title.setTypeface(typeface);
        Picasso.with(context).load(HEADER.get(position).imageUrl).into(head_image);

        show_title.setText(HEADER.get(position).title);
        episode_title.setText(HEADER.get(position).latestEpisodeTitle);
        view.addView(myImageLayout, 0);

        head_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MinistryDetailFragment fragment = new MinistryDetailFragment();
                Bundle bundle = new Bundle();
                // The listener captures this page's position, so each card opens the show it
                // displays.
                bundle.putInt("SHOWID", HEADER.get(position).showId);
                fragment.setArguments(bundle);
                // The context must be a MainActivity or this cast throws ClassCastException; the
                // detail fragment replaces whatever sits in R.id.frame, and back returns to it.
                FragmentTransaction fragmentTransaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        });

        return myImageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // True only for the view that instantiateItem returned for that page.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // Returning null and ignoring restoreState keeps no pager state across saves; pages are
        // rebuilt from HEADER.
        return null;
    }

}
