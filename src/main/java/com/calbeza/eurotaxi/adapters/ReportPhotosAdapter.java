/*
 * Lays out report reasons as one flat RecyclerView list, with a header row for each reason
 * followed by one row per photo type. getItemCount, getItemViewType and findPosition each walk the
 * reasons in order to map a flat position to a group and item, and both bind paths rely on that
 * mapping. Photo rows show a local file, a remote image or a camera icon, and report clicks to the
 * listener with the flat and the grouped position. A bind with a non-empty payload only reloads
 * the image.
 */
package com.calbeza.eurotaxi.adapters;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.calbeza.eurotaxi.model.PhotoType;
import com.calbeza.eurotaxi.model.ReportReason;
import com.calbeza.eurotaxi.order.PhotoClickListener;
import com.calbeza.taxiLimon.R;

import java.util.ArrayList;
import java.util.List;

public class ReportPhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Every position lookup calls size() on each reason's photo type list, so none of those lists
     * may be null.
     */
    private List<ReportReason> reasons = new ArrayList<>();
    private PhotoClickListener listener;
    private String baseUrl = "";

    public void setReasons(List<ReportReason> reasons) {
        // The list is kept by reference, not copied. Changes made to it later show up only after
        // another notify call.
        this.reasons = reasons;
        notifyDataSetChanged();
    }

    public void setListener(PhotoClickListener listener) {
        this.listener = listener;
    }

    public void setBaseUrl(String baseUrl) {
        // Read only when a row is bound, so rows already on screen see a new base URL only after
        // they are bound again.
        this.baseUrl = baseUrl;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ViewType.HEADER.ordinal()) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_header_item_view, parent, false);
            return new HeaderViewHolder(headerView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_photo_item_view, parent, false);
            return new PhotoViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        // For a header row itemIndex comes out as -1; only groupIndex is used there.
        Position cursor = findPosition(position);

        if (type == ViewType.HEADER.ordinal()) {
            ((HeaderViewHolder) holder).setTitle(reasons.get(cursor.groupIndex).getName());
        } else {
            PhotoViewHolder vh = (PhotoViewHolder) holder;
            vh.setBaseUrl(baseUrl);
            vh.bindReason(getPhotoType(position));

            // The listener is read at click time, so one set after binding still gets clicks.
            // holder.getAdapterPosition() gives the row's current position, while cursor keeps the
            // group and item from bind time.
            vh.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        return;
                    }
                    listener.onPhotoClick(v, holder.getAdapterPosition(), cursor.groupIndex, cursor.itemIndex);
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind. Any payload, whatever it holds, only reloads
        // an item row's photo and leaves headers untouched.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }

        int type = getItemViewType(position);

        if (type == ViewType.ITEM.ordinal()) {
            PhotoViewHolder vh = (PhotoViewHolder) holder;
            vh.loadPhoto(getPhotoType(position));
        }
    }

    private PhotoType getPhotoType(int position) {
        Position cursor = findPosition(position);
        return reasons.get(cursor.groupIndex)
                .getPhotoTypeList()
                .get(cursor.itemIndex);
    }

    @Override
    public int getItemViewType(int position) {
        // lastItemInGroup holds the flat index of the current group's header, then of its last
        // photo. With photo counts [2, 3] the rows are header 0, items 1–2, header 3, items 4–6.
        // For position 3, the first group ends at 2, the index moves to 3 and matches the second
        // header.
        int lastItemInGroup = 0;

        for (int i = 0; i < getGroupCount(); i++) {
            if (position == lastItemInGroup) {
                return ViewType.HEADER.ordinal();
            }
            lastItemInGroup += getPhotoCount(i);

            if (position <= lastItemInGroup) {
                return ViewType.ITEM.ordinal();
            }
            lastItemInGroup += 1;
        }

        // Positions past the last group fall back to ITEM.
        return ViewType.defaultType.ordinal();
    }

    @Override
    public int getItemCount() {
        int totalCount = 0;

        for (int i = 0; i < getGroupCount(); i++) {
            totalCount += getPhotoCount(i);
        }

        // One row per photo plus one header per reason: counts [2, 3] give 5 + 2 = 7.
        return totalCount + getGroupCount();
    }

    private int getGroupCount() {
        return reasons.size();
    }

    private int getPhotoCount(int groupIndex) {
        return reasons
                .get(groupIndex)
                .getPhotoTypeList()
                .size();
    }

    /**
     * With counts [2, 3] and position 5: the first group ends at 2, the index moves past the next
     * header to 3, and the second group ends at 6. Since 5 ≤ 6, this gives group 1, item 5 − (6 −
     * 3) − 1 = 1. A position past every group leaves both fields at 0.
     */
    public Position findPosition(int targetPosition) {
        Position cursor = new Position();

        int itemIndex = 0;

        for (int groupIndex = 0; groupIndex < getGroupCount(); groupIndex++) {
            itemIndex += getPhotoCount(groupIndex);

            if (targetPosition <= itemIndex) {
                cursor.groupIndex = groupIndex;
                cursor.itemIndex = targetPosition - (itemIndex - getPhotoCount(groupIndex)) - 1;
                break;
            }
            itemIndex += 1;
        }
        return cursor;
    }

    private enum ViewType {
        HEADER, ITEM;
        static final ViewType defaultType = ITEM;
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.header_text_view);
        }

        void setTitle(String title) {
            titleView.setText(title);
        }
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {

        private String baseUrl = "";
        private ImageView photoImageView;
        private ImageView photoStateImageView;
        private TextView reasonNameTextView;
        private TextView reasonCommentTextView;

        PhotoViewHolder(View itemView) {
            super(itemView);

            this.photoImageView = (ImageView) itemView.findViewById(R.id.photo_image_view);
            this.photoStateImageView = (ImageView) itemView.findViewById(R.id.photo_state_image_view);
            this.reasonNameTextView = (TextView) itemView.findViewById(R.id.reason_name_text_view);
            this.reasonCommentTextView = (TextView) itemView.findViewById(R.id.reason_comment_text_view);
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public View getItemView() {
            return itemView;
        }

        void bindReason(PhotoType photoType) {
            reasonNameTextView.setText(photoType.getName());

            String comment = photoType.getComment();

            if (comment != null && !comment.isEmpty()) {
                reasonCommentTextView.setVisibility(View.VISIBLE);
                reasonCommentTextView.setText(comment);
            } else {
                reasonCommentTextView.setVisibility(View.GONE);
            }

            loadPhoto(photoType);
        }

        public void loadPhoto(PhotoType photoType) {
            // A fresh tinted placeholder is built for every load.
            Drawable placeholder = getTintedDrawable(R.drawable.placeholder_image);

            String localPath = photoType.getLocalPath();

            // A local file takes precedence over a remote path and is marked with the success
            // icon; a photo that only has a remote path gets the cancel icon.
            if (localPath != null && !localPath.isEmpty()) {
                Glide.with(itemView)
                        .load(localPath)
                        .signature(signatureFor(photoType))
                        .placeholder(placeholder)
                        .centerCrop()
                        .into(photoImageView);

                photoStateImageView.setImageResource(R.drawable.success);
                photoStateImageView.setVisibility(View.VISIBLE);
            } else {
                String remotePath = photoType.getRemotePath();

                if (remotePath != null && !remotePath.isEmpty()) {
                    // The two strings are joined with no separator added.
                    String url = baseUrl + remotePath;

                    Glide.with(itemView)
                            .load(url)
                            .signature(signatureFor(photoType))
                            .placeholder(placeholder)
                            .centerCrop()
                            .into(photoImageView);

                    photoStateImageView.setImageResource(R.drawable.cancel);
                    photoStateImageView.setVisibility(View.VISIBLE);
                } else {
                    // A request still pending for the row's earlier photo would overwrite the camera.
                    Glide.with(itemView).clear(photoImageView);
                    photoImageView.setImageResource(R.drawable.camera);
                    photoStateImageView.setVisibility(View.GONE);
                }
            }
        }

        private ObjectKey signatureFor(PhotoType photoType) {
            // Keying Glide's cache on the last update time makes it load again when a photo
            // changes under the same path; getLastUpdateDate must not be null.
            return new ObjectKey(String.valueOf(photoType.getLastUpdateDate().getTime()));
        }

        @SuppressWarnings("deprecation")
        private Drawable getTintedDrawable(int resId) {
            Resources resources = itemView.getContext().getResources();
            Drawable icon = DrawableCompat.wrap(resources.getDrawable(resId));
            DrawableCompat.setTint(icon, resources.getColor(R.color.gray));
            return icon;
        }
    }

    /**
     * Group and item index for one flat position; both start at 0.
     */
    static class Position {
        int groupIndex = 0;
        int itemIndex = 0;
    }
}
