package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.telsarel.telsarel.R;

import models.Message2;

import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

/**
 * Has the same behaviour and layout as MembershipMessageAdapter, with its own holder type.
 */
public class MembershipMessageAdapterAlt extends ArrayAdapter<Message2> {

    private final Context context;
    int rowCount;
    FirebaseUser user;

    /**
     * rowCount is only stored here.
     */
    public MembershipMessageAdapterAlt(Context context, int layoutResourceId, int rowCount){
        super(context, layoutResourceId, 0);
        this.context = context;
        this.rowCount = rowCount;
    }

    /**
     * dv is in milliseconds and is shown in the default time zone as dd/MM/yyyy, e.g. 1 February
     * 2022 becomes 01/02/2022.
     */
    private String formatDate(long dv) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH); // creates calendar
        cal.setTimeInMillis(dv * 1); // sets calendar time/date
        String data = DateFormat.format("dd/MM/yyyy", cal).toString(); // Output: 31/12/2016
        //returns data as text
        return data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // assign variables from MembershipMessageAltHolder
        final MembershipMessageAltHolder messageHolder;
        // This is fetched again on every bind.
        user = FirebaseAuth.getInstance().getCurrentUser();

        //view is null only when the adapter is called for the first time
        if (convertView == null){
            LayoutInflater inflater = LayoutInflater.from(context);

            //specify the layout to be inflated
            convertView = inflater.inflate(R.layout.row_membership_messages, parent, false);

            messageHolder = new MembershipMessageAltHolder();
            messageHolder.creationDate = convertView.findViewById(R.id.creationDate_TextView);
            messageHolder.imageUrl = convertView.findViewById(R.id.imageURL_ImageView);
            messageHolder.messageTitle = convertView.findViewById(R.id.messageTitle_TextView);
            messageHolder.messageDetails = convertView.findViewById(R.id.messageDetails_TextView);
            messageHolder.actionText = convertView.findViewById(R.id.actionTextView);
            messageHolder.loadingView = convertView.findViewById(R.id.message_image_loading_view);

            //use container to store the variables inside the holder
            convertView.setTag(messageHolder);
        }
        else {

        // the else statement is only executed when the adapter reuses the row

            // get the containing variables from the previous holder
            messageHolder = (MembershipMessageAltHolder) convertView.getTag();
        }

        // get each message from getItem, which calls itemAt position within the arraylist object
        final Message2 message = getItem(position);



        messageHolder.creationDate.setText(formatDate(message.getCreationDate()));

        //create RequestCreator object for image loading, which uses the URL in each message
        if (message.getImageUrl() != null){

            //make it visible and not visible when progressbar is called
            messageHolder.imageUrl.setVisibility(View.VISIBLE);
            messageHolder.loadingView.setVisibility(View.VISIBLE);
            final ProgressBar progressBar = messageHolder.loadingView; //have to create and then assign the progressBar to a final var so that the callback methods can access it within the scope

            // This stops a pending load for the row's earlier message before the new one starts,
            // so the images cannot cross.
            Picasso.get().cancelRequest(messageHolder.imageUrl);
            Picasso.get().load(message.getImageUrl())
                    .placeholder(R.drawable.messages_progress_animation)
                    .into(messageHolder.imageUrl, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The spinner is cleared only when the image loads.
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
        }
        else {
            // Both are hidden so a recycled row does not show the earlier image.
            messageHolder.imageUrl.setVisibility(View.GONE);
            messageHolder.loadingView.setVisibility(View.GONE);
        }

        //set details TextView
        if (message.getDetails() != null){
            messageHolder.messageDetails.setVisibility(View.VISIBLE);
            messageHolder.messageDetails.setText(message.getDetails());
        }
        else {
            messageHolder.messageDetails.setVisibility(View.GONE);
        }

        //set title TextView
        if (message.getTitle() != null){
            messageHolder.messageTitle.setVisibility(View.VISIBLE);
            messageHolder.messageTitle.setText(message.getTitle());
        }
        else {
            messageHolder.messageTitle.setVisibility(View.GONE);
        }

        //action button
        if (message.getActionType() != null && message.getActionType() > 0 && message.getActionUrl() != null){
            // Only action type 1 shows the action text. A tap opens the action URL in a viewer
            // app.
            if (message.getActionType() == 1){
                messageHolder.actionText.setVisibility(View.VISIBLE);
                messageHolder.actionText.setText(R.string.learn_more);
                messageHolder.actionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.getActionUrl())));
                    }
                });
            }
            else {
                messageHolder.actionText.setVisibility(View.GONE);
                messageHolder.actionText.setOnClickListener(null);
            }
        }
        else { // no action type or no action url
            messageHolder.actionText.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void addAll(Collection<? extends Message2> collection) {
        super.addAll(collection);
    }

    /**
     * Cached views for a row, attached as its tag.
     */
    public static class MembershipMessageAltHolder {
        public TextView creationDate;
        ImageView imageUrl;
        public TextView messageTitle;
        public TextView messageDetails;
        TextView actionText;
        ProgressBar loadingView;
    }
}
