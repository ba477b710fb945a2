/*
 * Pages a list of photos in a ViewPager at fit-centre scale, with a progress bar on each page
 * until its image loads, and lets a photo be removed by index. removePhoto edits the list, calls
 * notifyDataSetChanged so the ViewPager re-checks its pages through getItemPosition, and then
 * tells the OnUpdateListener, if set. Each page's root view is both the object instantiateItem
 * returns and the key passed back to isViewFromObject and destroyItem.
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

public class PhotoViewerAdapter extends PagerAdapter {

    private ArrayList<Photo> photos;

    private LayoutInflater layoutInflater;

    private OnUpdateListener onUpdateListener;

    private Context context;

    public PhotoViewerAdapter( ArrayList<Photo> photos, Context context ) {
        // Keeps the caller's list rather than a copy, so removePhoto removes from that list too.
        this.photos = photos;
        this.context = context;

        this.layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public int getCount() {
        return this.photos.size();
    }

    @Override
    public int getItemPosition( Object object ) {
        if (this.photos != null) {
            ConstraintLayout viewerLayout = (ConstraintLayout) object;

            if (this.photos.contains( viewerLayout )) {
                return this.photos.indexOf( viewerLayout );
            }
        }

        // POSITION_NONE makes the ViewPager destroy the page and instantiate it again after
        // notifyDataSetChanged, which is how a removal becomes visible.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject( View view, Object object ) {
        // Identity works because the page key is the inflated view itself.
        return view == (ConstraintLayout) object;
    }

    @Override
    public Object instantiateItem( ViewGroup container, int position ) {
        View photoSlide = this.layoutInflater.inflate( R.layout.photo_viewer_item, container, false );

        ImageView photoImgView = photoSlide.findViewById( R.id.photo );
        ProgressBar progressBar = photoSlide.findViewById( R.id.progress_bar );

        if (position >= 0) {
            Photo photo = this.photos.get( position );

            Glide.with( this.context )
                    .load( photo.getUrl() )
                    .apply( RequestOptions.fitCenterTransform() )
                    .listener( new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed( @Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource ) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady( Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource ) {
                            // Only a successful load hides the progress bar. onLoadFailed returns
                            // false so that Glide carries on with its default handling.
                            progressBar.setVisibility(android.view.View.GONE);

                            return false;
                        }

                    })
                    .into( photoImgView );
        }

        // PagerAdapter expects the page to be added to the container here, and destroyItem removes
        // that same view.
        container.addView( photoSlide );

        return photoSlide;
    }

    @Override
    public void destroyItem( ViewGroup container, int position, Object object ) {
        container.removeView( (ConstraintLayout) object );
    }

    /**
     * Removes selected photo.
     *
     * @param position
     *         Photo position
     */
    public void removePhoto( int position ) {
        // An index outside 0 to size-1 is ignored. With 3 photos, removePhoto(3) and
        // removePhoto(-1) change nothing, while removePhoto(1) leaves 2.
        if (position >= 0 && position < this.photos.size()) {
            this.photos.remove( position );

            notifyDataSetChanged();

            // Runs after notifyDataSetChanged, so the listener sees the shortened list and page
            // count.
            if (this.onUpdateListener != null) {
                this.onUpdateListener.onUpdate();
            }
        }
    }

    public interface OnUpdateListener {

        /**
         * On update listener.
         */
        void onUpdate();

    }

    /**
     * Sets on update listener.
     *
     * @param onUpdateListener
     *         Update listener
     */
    public void setOnUpdateListener( OnUpdateListener onUpdateListener ) {
        // Replaces any earlier listener, and null stops the update calls.
        this.onUpdateListener = onUpdateListener;
    }

}
