/*
 * Feeds the list of chat icons to a grid, one button per icon, each showing the icon's drawable
 * above its translated description. Clicking a button reports that icon to the KeyClickListener,
 * which the chat screen uses to insert it into the input field.
 */
package com.calneno.astrid.emergencyapp.presentation.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.application.icon.IconService;
import com.calneno.astrid.emergencyapp.domain.Icon;
import com.calneno.astrid.emergencyapp.domain.chaticon.ChatIcon;

import java.util.List;

public class ChatIconsGridAdapter extends BaseAdapter {

    public interface KeyClickListener {
        void chatIconClicked(ChatIcon icon);
    }

    private Context context;
    private List<ChatIcon> chatIcons;
    private KeyClickListener clickListener;
    private IconService iconService;

    public ChatIconsGridAdapter(Context context, List<ChatIcon> chatIcons, KeyClickListener clickListener, IconService iconService) {
        this.context = context;
        this.chatIcons = chatIcons;
        this.clickListener = clickListener;
        this.iconService = iconService;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = getViewRoot(convertView);
        final ChatIcon icon = chatIcons.get(position);
        // The description is refreshed for the current locale before it is read, each time the
        // cell is bound.
        icon.updateTranslatedDescription(context.getResources().getConfiguration().locale);
        ChatIconButton btnIcon = rootView.findViewById(R.id.emoticon_button);
        Drawable iconBitmap = getChatIconBitmap(icon);
        if(iconBitmap != null) {
            btnIcon.setTopDrawable(iconBitmap);
        } else {
            btnIcon.setCompoundDrawables(null, null, null, null);
        }
        btnIcon.setText(icon.getDescription());

        // A new listener on each bind ties the button to the icon now shown, not the one a
        // recycled view showed before.
        btnIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.chatIconClicked(icon);
            }
        });

        return rootView;
    }

    private View getViewRoot(View convertView) {
        return convertView == null ? LayoutInflater.from(context).inflate(R.layout.emoticons_item, null) : convertView;
    }

    private Drawable getChatIconBitmap(ChatIcon chatIcon) {
        Icon icon = iconService.getIconForPath(chatIcon.getIconURI());
        // Returns null when the service has no icon for the URI, which leaves the button
        // text-only.
        return icon != null ? icon.getDrawable(context, null) : null;
    }

    @Override
    public int getCount() {
        return chatIcons.size();
    }

    @Override
    public String getItem(int position) {
        // Returns the position as text, not the ChatIcon itself.
        return Integer.toString(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
