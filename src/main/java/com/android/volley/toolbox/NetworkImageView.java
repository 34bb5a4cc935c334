package com.android.volley.toolbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader.ImageContainer;

/**
 * Handles fetching an image from a URL as well as the life-cycle of the
 * associated request.
 */
public class NetworkImageView extends ImageView {
    /** The default image ID. */
    int defaultImageResId;
	
	/** The error image ID. */
    private int errorImageResId;
    
    /** The URL of the network image to load */
    private String imageUrl;

    /** The loader used to fetch the image. */
    private ImageLoader imageLoader;

    /** Current ImageContainer. (either in-flight or finished) */
    private ImageContainer imageContainer;

    public NetworkImageView(Context context, AttributeSet attrs) {
    	this(context, attrs,0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	/** Set default image resource ID. */
	public void setDefaultImageResId(int defaultImage) {
	    this.defaultImageResId = defaultImage;
	}

	/** Set error image resource ID. */
	public void setErrorImageResId(int errorImage) {
	    this.errorImageResId = errorImage;
	}

	/**
	 * Sets the URL of the image to show and the loader that fetches it. A null or empty URL clears
	 * the image.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader) {
	    this.imageUrl = url;
	    this.imageLoader = imageLoader;
	    // The URL may have changed, so this checks whether it needs loading.
	    loadImageIfNeeded(false);
	}
    
    /**
     * Loads the image for the view if it isn't already loaded.
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    private void loadImageIfNeeded(final boolean isInLayoutPass) {
        int width = getWidth();
        int height = getHeight();

        boolean wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
        boolean wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;

        // if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
        // view, hold off on loading the image.
        boolean isFullyWrapContent = wrapWidth && wrapHeight;
        // Waits only while both dimensions are still 0. A fully wrap-content view may stay 0x0
        // until it has an image, so it loads anyway. Otherwise the next layout pass calls this
        // again.
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }

        // if the URL to be loaded in this view is empty, cancel any old requests and clear the
        // currently loaded image.
        if (TextUtils.isEmpty(imageUrl)) {
        	// An empty or null URL drops any pending request and shows no image.
        	if (imageContainer != null) {
        		imageContainer.cancelRequest();
                imageContainer = null;
            }
            setImageBitmap(null);
            return;
        }
        
        // if there was an old request in this view, check if it needs to be canceled.
        if (imageContainer != null && imageContainer.getRequestUrl() != null) {
            // A matching URL means the current request or its result already serves this view, so
            // repeated layout passes never start a second fetch.
            if (imageContainer.getRequestUrl().equals(imageUrl)) {
                // if the request is from the same URL, return.
                return;
            } else {
                // if there is a pre-existing request, cancel it if it's fetching a different URL.
            	imageContainer.cancelRequest();
                // Clears the old bitmap so it is not shown while the new URL loads.
                setImageBitmap(null);
            }
        }
        // The container is kept so a later URL change or a detach can cancel this request.
        imageContainer = imageLoader.get(imageUrl, new i_2(this,isInLayoutPass));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on every layout, so a load skipped for unknown bounds is retried once the size is
        // set.
        loadImageIfNeeded(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Nulling the container after cancelling means a reattached view fails the same-URL check
        // and fetches again.
        if (imageContainer != null) {
            imageContainer.cancelRequest();
            setImageBitmap(null);
            imageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

}
