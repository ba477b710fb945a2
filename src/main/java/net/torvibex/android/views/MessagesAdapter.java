/*
 * Shows chat messages oldest first in a RecyclerView, using a sent or a received row layout
 * depending on whether a message's sender id equals the userId given at construction. The messages
 * sit in a SortedList whose callback orders them by time and turns its insert, remove and move
 * events into adapter notifications, so add, remove and clear need no separate notify call.
 * getItemViewType picks the type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it with either text or a gift image.
 */
package net.torvibex.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.torvibex.android.R;
import net.torvibex.android.models.Message;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {

    private final int VIEW_TYPE_MESSAGE_SENT = 1;

    private final int VIEW_TYPE_MESSAGE_RECEIVED = 2;

    /**
     * Compared with each message's sender id. A match means this user sent the message.
     */
    private long userId;

    private SortedList<Message> messages;
    private Context context;

    public MessagesAdapter( long userId, ArrayList<Message> messages, Context context ) {
        this.userId = userId;

        this.messages = new SortedList<>(Message.class, new SortedList.Callback<Message>() {

            @Override
            public int compare( Message a, Message b ) {
                // Sorts by time ascending: a at 100 and b at 250 gives -150, so a comes first and
                // newer messages go toward the bottom.
                return (int) (a.getTime() - b.getTime());
            }

            @Override
            public boolean areContentsTheSame( Message m1, Message m2 ) {
                return m1.getText().equals(m2.getText()) && m1.getTime() == m2.getTime();
            }

            @Override
            public boolean areItemsTheSame( Message m1, Message m2 ) {
                // A message is identified by text plus time. Adding one equal on both to a present
                // message leaves the list unchanged, and remove matches on both.
                return m1.getText().equals(m2.getText()) && m1.getTime() == m2.getTime();
            }

            @Override
            public void onInserted( int position, int count ) {
                notifyItemInserted(position);
            }

            @Override
            public void onRemoved( int position, int count ) {
                notifyItemRangeRemoved( position, count );
            }

            @Override
            public void onMoved( int fromPosition, int toPosition ) {
                notifyItemMoved( fromPosition, toPosition );
            }

            @Override
            public void onChanged( int position, int count ) {

            }
        });

        // The SortedList copies and sorts the given messages. A null or empty list starts the
        // adapter empty.
        if (messages != null && messages.size() > 0) {
            this.messages.addAll(messages);
        }

        this.context = context;
    }

    @Override
    public int getItemViewType( int position ) {
        Message message = this.messages.get(position);

        int viewType;

        // Detect message type
        if (message != null) {
            // With userId 7, a message from sender 7 gets the sent type and one from any other
            // sender gets the received type.
            if (message.getSenderId() != this.userId) {
                viewType = VIEW_TYPE_MESSAGE_RECEIVED;
            }
            else {
                viewType = VIEW_TYPE_MESSAGE_SENT;
            }
        }
        else {
            viewType = VIEW_TYPE_MESSAGE_SENT;
        }

        return viewType;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType ) {
        // The sent layout is the default, and only VIEW_TYPE_MESSAGE_RECEIVED switches it, so any
        // other type value inflates the sent row.
        int resourceId = R.layout.messenger_message_sent;

        if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            resourceId = R.layout.messenger_message_received;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate( resourceId, parent, false);

        return new ViewHolder( view );
    }

    @Override
    public void onBindViewHolder( @NonNull ViewHolder holder, int position ) {
        if (position != RecyclerView.NO_POSITION) {
            Message message = this.messages.get(position);

            // Detect message type (3 is a gift)
            boolean isGiftMessage = false;
            if (message.getType() == 3) {
                isGiftMessage = true;
            }

            // Fill data
            if (isGiftMessage) {
                // The gift image is loaded into the image view. The text view keeps any earlier
                // text but is hidden just below.
                Glide.with(this.context)
                        .load(message.getGiftUrl())
                        .into( holder.imageView );
            }
            else {
                holder.messageTextView.setText(message.getText());
            }

            // Both visibilities are set on every bind because a holder can be reused for a gift
            // after a text message, and the other way round.
            holder.imageView.setVisibility( isGiftMessage ? View.VISIBLE : View.GONE );
            holder.messageTextView.setVisibility( isGiftMessage ? View.GONE : View.VISIBLE );

            // Format time
            holder.timeTextView.setText( message.getFormattedTime( this.context ) );
        }
    }

    /**
     * Add message.
     *
     * @param message
     *        {@link Message}
     */
    public void add( Message message ) {
        // The callback reports the insert, so the message shows at its time-sorted position
        // without a separate notify.
        this.messages.add( message );
    }

    /**
     * Removes a {@link Message}.
     *
     * @param message
     *         Message
     */
    public void remove( Message message ) {
        this.messages.remove( message );
    }

    /**
     * Clears {@link Message} list.
     */
    public void clear() {
        this.messages.clear();
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        private TextView messageTextView;

        private TextView timeTextView;

        ViewHolder( View view ) {
            super( view );

            // Both row layouts are expected to contain views with these ids, since
            // onBindViewHolder uses all three for every row.
            this.imageView = view.findViewById( R.id.image );
            this.messageTextView = view.findViewById( R.id.message );
            this.timeTextView = view.findViewById( R.id.time );
        }
    }
}
