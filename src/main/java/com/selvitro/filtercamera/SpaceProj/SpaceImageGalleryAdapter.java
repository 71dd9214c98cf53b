/*
 * Pages an array of image strings in a ViewPager. For each page it inflates pager_item, has Glide
 * load the string at that position into the page's image view with a circle crop and rounded
 * corners, adds the page to the container and returns the page view itself as the page key.
 * destroyItem removes that same view, and isViewFromObject matches a view against the key by
 * identity.
 */
package com.selvitro.filtercamera.SpaceProj;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.selvitro.filtercamera.Animations.RoundedCornersTransformation;
import com.selvitro.filtercamera.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

/**
 * This class is used for the Image Gallery  page
 */
public class SpaceImageGalleryAdapter extends PagerAdapter {

    Context mContext;
    LayoutInflater mLayoutInflater;
    String[] strFiles;
    int position;


    SpaceImageGalleryAdapter(Context context, String[] strFiles, int position) {
        this.strFiles = strFiles;
        this.mContext = context;
        // The inflater comes from the context's system service and is reused for every page.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // -------------------------------------------------------------------------------------------------
    @Override
    public int getCount() {
        // One page per string, so strFiles must not be null.
        return strFiles.length;
    }

    // -------------------------------------------------------------------------------------------------
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((LinearLayout) object);
    }

    /**
     * These are static, so a change to them affects every page built afterwards in every instance;
     * sCorner and sMargin are handed to RoundedCornersTransformation below.
     */
    public static int sMargin = 2;
    public static String sColor = "#7D9067";
    public static int sBorder = 10;
    public static int sCorner = 15;
    /**
     * Image Adapter
     *
     * @param container
     * @param position
     * @return
     */
    @SuppressWarnings("NewApi")
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);
        ImageView imageView = itemView.findViewById(R.id.imageView);

        RequestOptions requestOptions = new RequestOptions();
        requestOptions.circleCrop();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
        requestOptions.placeholder(R.color.colorPrimary);       // while loading , show color where the picture is
        requestOptions.dontAnimate();
        Transformation transformation = new RoundedCornersTransformation(mContext, sCorner, sMargin);
        // The circle crop, then the rounded corners
        requestOptions.transform(new CircleCrop(), transformation);
        requestOptions.format(DecodeFormat.PREFER_ARGB_8888);
        // A failed load shows the launcher icon in place of the image.
        RequestBuilder<Drawable> builder = Glide.with(mContext)
                .load(strFiles[position])
                .error(R.mipmap.ic_launcher);

        // The later diskCacheStrategy call overrides the ALL set in requestOptions, so this load
        // caches with AUTOMATIC.
        builder =
                builder.apply(requestOptions)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

        builder.into(imageView);


        // The page must be in the container before it is returned, and the returned view is the
        // key that isViewFromObject compares against.
        container.addView(itemView);

        return itemView;
    } // instantiateItem

    /**
     * Removes the page view from the pager
     *
     * @param container
     * @param position
     * @param object
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }  // destroyItem


}
