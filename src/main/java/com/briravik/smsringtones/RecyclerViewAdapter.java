package com.briravik.smsringtones;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {

    private long mLastClickTime = 0;
    private Context mContext;
    private List<SoundListItem> mData;
    private MediaPlayer player;
    private Vibrator vibrator;

    //The following is the constructor for our Recycler View Adapter class
    public RecyclerViewAdapter(Context mContext, List<SoundListItem> mData) {
        this.mContext = mContext;
        this.mData = mData;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();

        View layout = LayoutInflater.from(mContext).inflate(R.layout.cardview_item, parent, false);
        return new MyViewHolder(layout);
    }

    //the onBindViewHolder method is used here to change or manipulate the data of a recycle view item.
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        //The following line of code is used to place the song's title on a cardview
        holder.tv_sound_title.setText(mData.get(position).getSoundTitle());

        //The following code gets the image name and places the image on the card view button
        String imageName = mData.get(position).getButtonImageName();

        // A null image name falls back to the play drawable.
        if (imageName == null) {
            imageName = "play";
        }

        // Here I used the getDrawableByName method to set the drawable or images
        Drawable backgroundImage = getDrawableByName(mContext, imageName);
        if (backgroundImage != null) {
            holder.soundButton.setImageDrawable(backgroundImage);
        } else {
            backgroundImage = getDrawableByName(mContext, "play");
            holder.soundButton.setImageDrawable(backgroundImage);
        }
        holder.removeBtn.setVisibility(mData.get(position).editMode ? View.VISIBLE : View.GONE);
    }

    ///This method looks up a view id by its resource name
    private int getResourceIdByName(Context context, String resourceName) {
        int resourceId = context.getResources().getIdentifier(resourceName, "id", context.getPackageName());
        return resourceId;
    }

    /*The following method converts a drawable name to the matching drawable,
    falling back to the play drawable when no such resource exists */
    private Drawable getDrawableByName(Context context, String drawableName) {
        // getIdentifier returns 0 when no drawable has that name, and the play drawable is used
        // instead.
        int drawableId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        if (drawableId != 0) {
            return ContextCompat.getDrawable(context, drawableId);
        } else {
            return ContextCompat.getDrawable(context, R.drawable.play);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        TextView tv_sound_title;
        ImageButton soundButton, removeBtn;

        public MyViewHolder(View itemView) {
            super(itemView);
            tv_sound_title = itemView.findViewById(R.id.sound_title_id);
            soundButton = itemView.findViewById(R.id.sound_xml_button_id);
            removeBtn = itemView.findViewById(R.id.remove_btn);

            //The following code is used to play when the button on the card view is being pressed.
            soundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences preferences = mContext.getSharedPreferences("shared preferences", Context.MODE_PRIVATE);
                    // The "looping" preference chooses between single and repeated playback.
                    boolean repeatMode = preferences.getBoolean("looping", false);
                    // The position can be NO_POSITION (-1) while the list is changing. get then
                    // throws, and the click is ignored.
                    int position = getAbsoluteAdapterPosition();
                    SoundListItem song;
                        try{
                            // Check if the element at the specified index exists
                            song = mData.get(position);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            return;
                        }
                    if (!repeatMode){
                        MyMediaPlayer.getInstance(mContext).playSound(song.getFileName());
                    } else{
                        MyMediaPlayer.getInstance(mContext).playRepeatedSound(song.getFileName());
                    }
                }
            });

            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Using the lastclicktime with the SystemClock prevents multiple rapid clicks
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    int position = getAbsoluteAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    removeItem(position);
                }
            });
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
            menu.setHeaderTitle(mContext.getString(R.string.setas_menu));
            menu.add(Menu.NONE, v.getId(), 0, mContext.getString(R.string.setringtone));
            menu.add(Menu.NONE, v.getId(), 0, mContext.getString(R.string.setnotification));
            menu.add(Menu.NONE, v.getId(), 0, mContext.getString(R.string.setalarm));
            menu.add(Menu.NONE, v.getId(), 0, mContext.getString(R.string.setcontact));
        }
    }

    ArrayList<SoundListItem> favoriteList;
//this method is used to remove item from the main list
    private void removeItem(int position) {
        String filename;
        try {
            filename = mData.get(position).getFileName();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        SharedPreferences preferences = mContext.getSharedPreferences("shared preferences", Context.MODE_PRIVATE);
        // commit() writes at once, before the favorites list is reloaded. The file name is the
        // key, and false marks it as not a favorite.
        preferences.edit().putBoolean(filename,false).commit();

        // The same index is removed from the stored list, so its order must match mData.
        loadFavorites();
        favoriteList.remove(position);
        saveFavorites();

        mData.remove(position);
        notifyItemRemoved(position);
        // Rebinds the items after the removed one so their positions refresh.
        notifyItemRangeChanged(position, mData.size()); // optional
    }

    private void loadFavorites() {
        SharedPreferences preferences = mContext.getSharedPreferences("shared preferences", Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String json = preferences.getString("favorite list", null);
        Type type = new TypeToken<ArrayList<SoundListItem>>() {
        }.getType();

        // With no stored value the JSON is null and fromJson returns null, which is replaced by an
        // empty list.
        favoriteList = gson.fromJson(json, type);

        if (favoriteList == null) {
            favoriteList = new ArrayList<>();
        }
    }

    private void saveFavorites() {
        SharedPreferences preferences = mContext.getSharedPreferences("shared preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        Gson gson = new Gson();
        String json = gson.toJson(favoriteList);

        editor.putString("favorite list", json);
        editor.commit();
    }
}
