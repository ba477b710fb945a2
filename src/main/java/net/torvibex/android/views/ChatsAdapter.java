/*
 * Lists chats in a RecyclerView with the most recent activity first, showing the other user's
 * photo, name, VIP and online marks, last message, time and unread counter for each. The chats are
 * held in a SortedList whose callback turns inserts, removals and moves into adapter
 * notifications, so add, remove and clear update the screen directly. Each row's contents come
 * from the profile cached for the chat's userId. Taps and long presses on a row are passed to the
 * ItemClickListener as the Chat at that position.
 */
package net.torvibex.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import net.torvibex.android.R;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Avatar;
import net.torvibex.android.models.Chat;
import net.torvibex.android.models.Profile;

public class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ViewHolder> {

    private long userId;
    /**
     * Kept in order by the callback built in the constructor; adapter positions are indexes into
     * this list.
     */
    private SortedList<Chat> chats;
    private ItemClickListener itemClickListener;
    private Context context;

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView photoImageView;
        private TextView nameTextView;
        private ConstraintLayout vipIcon;
        private ImageView onlineImageView;
        private TextView messageTextView;
        private TextView timeTextView;
        private TextView counterTextView;

        ViewHolder(final View view) {
            super(view);

            photoImageView = view.findViewById(R.id.photo);
            nameTextView = view.findViewById(R.id.name);
            vipIcon = view.findViewById(R.id.vip_icon);
            onlineImageView = view.findViewById(R.id.online);
            messageTextView = view.findViewById(R.id.last_message);
            timeTextView = view.findViewById(R.id.time);
            counterTextView = view.findViewById(R.id.counter);

            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    // NO_POSITION is returned while the row is being removed or the data has
                    // changed without a new layout, so the tap is dropped instead of reading a
                    // wrong index.
                    int pos = getAdapterPosition();
                    if ((pos != RecyclerView.NO_POSITION) && (itemClickListener != null)) {
                        Chat chat = chats.get(pos);
                        itemClickListener.onItemClick(chat);
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {

                public boolean onLongClick(View view) {
                    int pos = getAdapterPosition();
                    if ((pos != RecyclerView.NO_POSITION) && (itemClickListener != null)) {
                        Chat chat = chats.get(pos);
                        itemClickListener.onItemLongClick(chat);
                    }
                    // The long press counts as handled even when no listener is set, so it never
                    // goes on to fire a normal click.
                    return true;
                }
            });
        }
    }

    public ChatsAdapter(long userId, ArrayList<Chat> chats, Context context) {
        this.userId = userId;
        this.chats = new SortedList<>(Chat.class, new SortedList.Callback<Chat>() {
            @Override
            public int compare(Chat chat01, Chat chat02) {
                // Subtracting the first chat's time from the second's puts the larger last time
                // first: for times 500 and 200 the result is -300, so the chat at 500 comes first.
                return (int)(chat02.getLastTime() - chat01.getLastTime());
            }

            @Override
            public void onChanged(int position, int count) {

            }

            @Override
            public boolean areContentsTheSame(Chat chat01, Chat chat02) {
                return (chat01.getUserId() == chat02.getUserId());
            }

            @Override
            public boolean areItemsTheSame(Chat chat01, Chat chat02) {
                // Chats are matched by userId. SortedList finds an existing entry by the
                // comparator first and then by this test, so add replaces an entry, and remove
                // deletes one, only when the given chat has both the same last time and the same
                // userId.
                return (chat01.getUserId() == chat02.getUserId());
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemInserted(position);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }
        });
        // A null or empty list starts the adapter empty; addAll sorts the given chats in one
        // batch.
        if ((chats != null) && (chats.size() > 0)) {
            this.chats.addAll(chats);
        }
        this.context = context;
    }

    public ChatsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.messenger_chat_item, parent, false);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(final ViewHolder holder, int position) {

        if (position != RecyclerView.NO_POSITION) {
            Chat chat = chats.get(position);
            // The profile is read from the cache on every bind. When it is missing nothing is set,
            // so a recycled row keeps what it showed for its previous chat.
            Profile profile = Cache.getInstance(context).getProfile(chat.getUserId());
            if (profile != null) {
                Avatar avatar = profile.getAvatar();
                if (avatar != null) {
                    // Any gender other than "male" gets the female placeholder. The placeholder is
                    // shown while the preview loads and also when the load fails.
                    int defaultPhotoId;
                    if (profile.getGender().equals("male")) {
                        defaultPhotoId = R.drawable.photo_male_rounded;
                    }
                    else {
                        defaultPhotoId = R.drawable.photo_female_rounded;
                    }
                    Glide.with(context)
                            .load(avatar.getPreview75())
                            .apply(RequestOptions.circleCropTransform()
                                    .placeholder(defaultPhotoId)
                                    .error(defaultPhotoId))
                            .into(holder.photoImageView);
                }
                // Read-only chats show the plain name instead of the formatted one.
                holder.nameTextView.setText((chat.isReadonly() ? profile.getName() : profile.getFormattedName()));
                holder.vipIcon.setVisibility((profile.isVip() ? View.VISIBLE : View.GONE));
                holder.onlineImageView.setVisibility((profile.isOnline() ? View.VISIBLE : View.GONE));
                holder.messageTextView.setText(chat.getLastMessage(context));
                holder.timeTextView.setText(chat.getFormattedTime(context));
                holder.counterTextView.setText(Integer.toString(chat.getCounter()));
                // The counter text is always set, but it is shown only when the count is above
                // zero.
                holder.counterTextView.setVisibility(chat.getCounter() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Inserts the chat at the place its last time gives it in the order.
     */
    public void add(Chat chat) {
        chats.add(chat);
    }

    public void remove(Chat chat) {
        chats.remove(chat);
    }

    public void clear() {
        // Removes every chat; SortedList reports this as a single range removal through onRemoved.
        chats.clear();
    }

    public int getItemCount() {
        return chats.size();
    }

    public interface ItemClickListener {
        public void onItemClick(Chat chat);
        public void onItemLongClick(Chat chat);
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }
}
