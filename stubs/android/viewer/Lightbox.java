/*
 * Stand-in for the full-screen image viewer library, which no registry serves: a full-screen
 * dialog that pages through the images (ViewPager), each loaded by the caller's loader, with the
 * caller's overlay on top.
 */
package viewer;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class Lightbox<T> {
    public interface ImageLoader<T> {
        void loadImage(ImageView view, T image);
    }

    public interface PageListener {
        void onPageSelected(int position);
    }

    private final Dialog dialog;
    private final ViewPager pager;

    private Lightbox(final Builder<T> builder) {
        dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        pager = new ViewPager(builder.context);
        pager.setPageMargin(builder.pageMargin);
        pager.setOffscreenPageLimit(Math.max(1, builder.offscreenLimit));
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return builder.images.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView view = new ImageView(container.getContext());
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                builder.loader.loadImage(view, builder.images.get(position));
                if (builder.dismissOnSwipe) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.setCurrentItem(builder.startPosition);
        if (builder.pageListener != null) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    builder.pageListener.onPageSelected(position);
                }
            });
        }
        FrameLayout root = new FrameLayout(builder.context);
        root.addView(pager);
        if (builder.overlay != null) root.addView(builder.overlay);
        dialog.setContentView(root);
        dialog.show();
    }

    public int currentPosition() {
        return pager.getCurrentItem();
    }

    /** The view the viewer closes towards; the stand-in does not animate. */
    public void updateView(ImageView view) {
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> loader;
        private int startPosition, pageMargin, offscreenLimit;
        private boolean dismissOnSwipe;
        private PageListener pageListener;
        private View overlay;

        public Builder(Context context, List<T> images, ImageLoader<T> loader) {
            this.context = context;
            this.images = images;
            this.loader = loader;
        }

        public Builder<T> startPosition(int position) {
            startPosition = position;
            return this;
        }

        public Builder<T> onPageSelected(PageListener listener) {
            pageListener = listener;
            return this;
        }

        public Builder<T> setStartView(ImageView view) {
            return this;
        }

        public Builder<T> setPageMargin(int margin) {
            pageMargin = margin;
            return this;
        }

        public Builder<T> setOffscreenLimit(int limit) {
            offscreenLimit = limit;
            return this;
        }

        /** The stand-in shows images whole; pinch zoom is the library's. */
        public Builder<T> setZoomable(boolean zoomable) {
            return this;
        }

        public Builder<T> setDismissOnSwipe(boolean dismiss) {
            dismissOnSwipe = dismiss;
            return this;
        }

        public Builder<T> setOverlay(View overlay) {
            this.overlay = overlay;
            return this;
        }

        public Lightbox<T> build() {
            return new Lightbox<>(this);
        }
    }
}
