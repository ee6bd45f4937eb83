/*
 * RecyclerView adapter that shows one thumbnail file per row. Each row also shows the start time
 * of the Core assembly frame at the same position, a border if it is the selected row, and an
 * enabled or greyed-out look chosen by Utils.isFrameEnabled. Positions in the dataset must match
 * the assembly's frame list. setSelected and setLastOpenedFrame only store a value, so the caller
 * must notify the adapter before rows show the change.
 */
package com.galvadex.smartscreen;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.galvadex.Utils;
import com.galvadex.smartscreen.core.Core;

import java.io.File;
import java.util.List;

public class ThumbAdapter extends RecyclerView.Adapter<ThumbAdapter.ViewHolder> {

    private List<File> dataset;
    private int selectedPosition = 0;
    /**
     * -1 matches no row, so no animation plays until a frame is set.
     */
    private int lastOpenedFrame = -1;
    private OnItemClickListener onItemClickListener;

    public ThumbAdapter(List<File> dataset) {
        this.dataset = dataset;
    }

    public ThumbAdapter(List<File> dataset, OnItemClickListener onItemClickListener) {
        this.dataset = dataset;
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setSelected(int position) {
        selectedPosition = position;
    }

    public void setLastOpenedFrame(int lastOpenedFrame) {
        this.lastOpenedFrame = lastOpenedFrame;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.thumb_view, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.aq.id(R.id.image).image(dataset.get(position).getAbsolutePath());
        if (selectedPosition == position) {
            holder.aq.id(R.id.border).visible();
        } else {
            holder.aq.id(R.id.border).invisible();
        }
        // Indexes the assembly's frames by the same position, so a dataset longer than that list
        // throws here.
        holder.aq.id(R.id.time).text(Utils.getPrettyTime(Core.instance().getAssembly().getFrames().get(position).getStartOffset()));
        enableOrDisableFrame(holder, position);
    }

    private void enableOrDisableFrame(ViewHolder holder, final int position) {
        // The types come from getItemViewType, and only 1 and 2 occur.
        switch (getItemViewType(position)) {
            case 1:
                enableFrame(holder, position);
                break;
            case 2:
                disableFrame(holder);
                break;
        }
    }

    private void enableFrame(ViewHolder holder, final int position) {
        final ImageView iv = holder.aq.id(R.id.image).getImageView();
        // The animation plays only on the last opened frame, and only while some frames are still
        // hidden, that is, while the visible count differs from the total.
        if (position == lastOpenedFrame && Core.instance().getAssembly().getVisibleFramesCount() != Core.instance().getAssembly().getFrames().size()) {
            // saturation from 0 to 2
            ValueAnimator satAnimator = ValueAnimator.ofFloat(0, 2);
            satAnimator.setDuration(200);
            satAnimator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the filter at the end leaves normal colours rather than the final
                    // saturation of 2.
                    iv.setColorFilter(null);
                }
            });
            satAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ColorMatrix cm = new ColorMatrix();
                    float x = (float)animation.getAnimatedValue();
                    cm.setSaturation(x);
                    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
                    iv.setColorFilter(f);
                }
            });
            satAnimator.start();
        } else {
            iv.setColorFilter(null);
        }

        // Set on every bind because holders are recycled; the listener captures this bind's
        // position.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });
    }

    private void disableFrame(ViewHolder holder) {
        // saturation 0
        ImageView iv = holder.aq.id(R.id.image).getImageView();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        iv.setColorFilter(f);
        // Removes any listener left over from an enabled frame that the recycled view showed
        // before.
        iv.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Separate view types keep enabled and disabled rows in separate recycling pools.
        if (Utils.isFrameEnabled(position)) {
            return 1;
        }

        return 2;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public AQuery aq;

        public ViewHolder(View itemView) {
            super(itemView);
            aq = new AQuery(itemView);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }
}
