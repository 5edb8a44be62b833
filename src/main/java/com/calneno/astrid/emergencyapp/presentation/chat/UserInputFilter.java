package com.calneno.astrid.emergencyapp.presentation.chat;

import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;

import com.calneno.astrid.emergencyapp.application.chat.ChatService;

public class UserInputFilter implements InputFilter {
    private ChatService chatService;
    private Spanned previousValue;
    private int maxCount;

    public UserInputFilter(ChatService chatService) {
        this.chatService = chatService;
        // The limit is read once, when the filter is built.
        this.maxCount = chatService.getMessageCharLimit();
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // A spanned source such as an inserted icon is measured whole: if too long, the previous
        // accepted value is returned, otherwise a copy. Plain input is allowed only while the
        // length stays below the limit; returning "" rejects it.
        if (source instanceof Spanned) {
            return (getLength(source) > maxCount) ? previousValue : new SpannableString(source);
        } else {
            return (getLength(dest) + source.length() < maxCount) ? null : "";
        }
    }

    private int getLength(CharSequence source) {
        // Measured on the HTML form through chatService, the same form that is sent.
        return chatService.getMessageLength(Html.toHtml(new SpannableString(source)));
    }

    public void setPreviousValue(Editable previousValue) {
        this.previousValue = previousValue;
    }
}
