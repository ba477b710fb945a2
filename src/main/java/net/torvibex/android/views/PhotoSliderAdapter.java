/*
 * Pages a list of photos in a ViewPager, one inflated slide per page, loading each photo with
 * Glide at centre crop or fit centre as chosen at construction. Each slide shows a progress bar
 * until its image is ready. Tapping a slide passes the photo and its index to the
 * ItemClickListener set on the adapter. The slide's root view is both what instantiateItem returns
 * and the key the ViewPager hands back to isViewFromObject and destroyItem.
 */
package net.torvibex.android.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

import net.torvibex.android.R;
import net.torvibex.android.models.Photo;

public class PhotoSliderAdapter extends PagerAdapter {

    public static final int SCALE_CENTER_CROP = 1;

    public static final int SCALE_CENTER_FIT = 2;

    private LayoutInflater layoutInflater;

    /**
     * The caller's list itself, not a copy. getCount and instantiateItem read it directly.
     */
    private ArrayList<Photo> photos;

    private Context context;

    private ItemClickListener itemClickListener;

    /**
     * SCALE_CENTER_FIT selects fit centre, and any other value, SCALE_CENTER_CROP included, keeps
     * centre crop.
     */
    private int scaleType;

    public PhotoSliderAdapter( ArrayList<Photo> photos, int scaleType, Context context ) {
        this.photos = photos;
        this.scaleType = scaleType;
        this.context = context;

        this.layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public int getCount() {
        return this.photos.size();
    }

    @Override
    public boolean isViewFromObject( View view, Object object ) {
        // A plain identity check works because instantiateItem returns the slide view itself as
        // the page key.
        return view == (ConstraintLayout) object;
    }

    @Override
    public Object instantiateItem( ViewGroup container, int position ) {
        View photoSlide = this.layoutInflater.inflate( R.layout.profile_photo_slide, container, false );

        ImageView photo_img = photoSlide.findViewById( R.id.photo );
        ProgressBar progressBar = photoSlide.findViewById( R.id.progress_bar );

        if (position >= 0) {
            final Photo photo = this.photos.get(position);

            // Fixed copy of the index for the click handler below, so the listener always gets the
            // index this slide was created for.
            final int adapterPosition = position;

            RequestOptions options = RequestOptions.centerCropTransform();

            if (this.scaleType == SCALE_CENTER_FIT) {
                options = RequestOptions.fitCenterTransform();
            }

            Glide.with(this.context)
                    .load(photo.getUrl())
                    .apply( options )
                    .listener( new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed( @Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource ) {
                            // Returning false lets Glide carry on with its own failure handling.
                            // Only a successful load hides the progress bar.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady( Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource ) {
                            progressBar.setVisibility(android.view.View.GONE);

                            return false;
                        }

                    })
                    .into( photo_img );

            photoSlide.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View view ) {
                    // The listener is read at tap time, so it may be set after slides exist. With
                    // none set, a tap does nothing.
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick( photo, adapterPosition );
                    }
                }

            });
        }

        // PagerAdapter expects instantiateItem to add the page to the container, and destroyItem
        // removes the same view.
        container.addView( photoSlide );

        return photoSlide;
    }

    @Override
    public void destroyItem( ViewGroup container, int position, Object object ) {
        container.removeView( (ConstraintLayout) object );
    }

    /**
     * Sets item click listener.
     *
     * @param itemClickListener
     *         Adapter item click listener
     */
    public void setItemClickListener( ItemClickListener itemClickListener ) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener {

        /**
         * On item click.
         *
         * @param photo
         *        {@link Photo}
         * @param position
         *        Photo position
         */
        void onItemClick( Photo photo, int position );

    }

}
