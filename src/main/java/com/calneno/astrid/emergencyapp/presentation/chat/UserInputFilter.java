package com.calneno.astrid.emergencyapp.presentation.chat;

import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.calneno.astrid.emergencyapp.application.chat.ChatService;

public class UserInputFilter implements InputFilter {
    private ChatService chatService;
    private int maxCount;

    public UserInputFilter(ChatService chatService) {
        this.chatService = chatService;
        // The limit is read once, when the filter is built.
        this.maxCount = chatService.getMessageCharLimit();
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text as it would be after the change is measured. A spanned source such as an
        // inserted icon that makes it too long leaves the replaced text as it was, otherwise a
        // copy is inserted. Plain input is allowed only while the length stays below the limit;
        // returning "" rejects it.
        CharSequence result = new SpannableStringBuilder(dest).replace(dstart, dend, source, start, end);
        if (source instanceof Spanned) {
            return (getLength(result) > maxCount) ? dest.subSequence(dstart, dend) : new SpannableString(source);
        } else {
            return (getLength(result) < maxCount) ? null : "";
        }
    }

    private int getLength(CharSequence source) {
        // Measured on the HTML form through chatService, the same form that is sent.
        return chatService.getMessageLength(Html.toHtml(new SpannableString(source)));
    }
}
