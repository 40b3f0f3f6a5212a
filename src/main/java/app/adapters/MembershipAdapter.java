/*
 * Binds stamp card memberships from a database cursor into RecyclerView cards that show a business
 * name, a card colour and a background image. onCreateViewHolder inflates row_membership and gives
 * each MembershipViewHolder the adapter's click listener. bind then fills the holder from columns
 * of the current cursor row, read by fixed index. Taps on a row are forwarded to the listener with
 * the view and its adapter position.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.telsarel.telsarel.R;

import app.mapper.CursorRecyclerAdapter;

public class MembershipAdapter extends CursorRecyclerAdapter<MembershipAdapter.MembershipViewHolder> {

    /**
     * May be null, in which case the view holder ignores clicks.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public MembershipAdapter(Cursor c, final OnItemClickListener listener) {
        super(c);
        this.listener = listener;
    }

    /**
     * A non-static inner class, so instances are created through an adapter instance, as
     * onCreateViewHolder does.
     */
    public class MembershipViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView backgroundImageView;
        public TextView nameTextView;
        public CardView cardView;

        OnItemClickListener listener;

        public MembershipViewHolder(View v, OnItemClickListener listener) {
            super(v);
            backgroundImageView = (ImageView) v.findViewById(R.id.stampcard_background_imageView);

            nameTextView = (TextView) v.findViewById(R.id.business_name_textView);
            cardView = (CardView) v.findViewById(R.id.ly_root);
            this.listener = listener;
            // Registering on the view passed in makes a tap anywhere on that view reach onClick.
            v.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The adapter position is passed as the clicked position.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    @Override
    public void bind(MembershipViewHolder holder, Cursor cursor) {
        // Columns are read by position, so the cursor's column order must match these indices: 24
        // is a text, 30 a colour string, 61 an image blob and 26 an image location string for
        // Picasso.
        holder.nameTextView.setText(cursor.getString(24));
        // A null colour column falls back to a fixed colour. A non-null value that parseColor
        // cannot read throws IllegalArgumentException.
        if (cursor.getString(30) == null)
            holder.cardView.setCardBackgroundColor(Color.parseColor("#00242d"));
        else {
            int color = Color.parseColor(cursor.getString(30));
            holder.cardView.setCardBackgroundColor(color);
        }
        // A stored stamp card image takes precedence over loading the logo URL
        byte[] backgroundImg = cursor.getBlob(61);
        // A pending Picasso load for this view is cancelled before a stored blob is decoded, so a
        // slow logo load from the row's previous item cannot overwrite the decoded image.
        if (backgroundImg != null) {
            Picasso.get().cancelRequest(holder.backgroundImageView);
            holder.backgroundImageView.setImageBitmap(BitmapFactory.decodeByteArray(backgroundImg, 0, backgroundImg.length));
        } else {
            // Without a stored blob, Picasso loads column 26 asynchronously into the recycled
            // view, replacing whatever it showed for its previous row.
            Picasso.get().cancelRequest(holder.backgroundImageView);
            Picasso.get().load(cursor.getString(26))
                    .into(holder.backgroundImageView);
        }
    }

    @Override
    public MembershipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View v = inflater.inflate(R.layout.row_membership, parent, false);

        return new MembershipViewHolder(v, listener);
    }
}
