/*
 * Renders one chat message into a list row and decides how that row changes as newer messages with
 * the same packet ID arrive. from picks a subclass by the message's current state, and each
 * subclass's transitionFrom returns the bubble that replaces it, so typing, sent and arrived form
 * a forward progression. updateView fills the row with the typed or final text and its icons, a
 * typing label or a status with the time, and left or right alignment for operator or user.
 */
package com.calneno.astrid.emergencyapp.presentation.chat;

import android.content.Context;
import android.graphics.Point;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.domain.chat.UserMessage;
import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPMessage;
import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPTypingMessage;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class MessageBubble {
    private Context context;
    /**
     * Kept so a transition can build its successor with the same context and row layout.
     */
    private int resourceID;
    private int bubbleMargin;
    private XMPPMessage message;
    private int operatorBackgroundColor;
    private int userBackgroundColor;
    protected Html.ImageGetter imageGetter;

    public MessageBubble(XMPPMessage message, Context context, int resourceID, Html.ImageGetter imageGetter) {
        this.message = message;
        this.context = context;
        this.resourceID = resourceID;
        this.imageGetter = imageGetter;
        initBubbleMargin();
        initColors();
    }

    private void initBubbleMargin() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // A fifth of the screen width, for example 216 for 1080, used as padding on the side away
        // from the sender.
        bubbleMargin = width / 5;
    }

    private void initColors() {
        operatorBackgroundColor = context.getResources().getColor(R.color.operator_text_background);
        userBackgroundColor = context.getResources().getColor(R.color.user_text_background);
    }

    public void updateView(View v) {
        TextView messageText = v.findViewById(R.id.message_text);
        TextView timestampText = v.findViewById(R.id.timestamp_text);
        LinearLayout root = v.findViewById(R.id.root_layout);
        ImageView arrowLeft = v.findViewById(R.id.arrow_left);
        ImageView arrowRight = v.findViewById(R.id.arrow_right);

        // Partial messages must be XMPPTypingMessage, whose text comes from getT; all other
        // messages show their body.
        if (message.isPartial()) {
            timestampText.setText(context.getString(R.string.typing));
            messageText.setText(Html.fromHtml(stripHtmlText(((XMPPTypingMessage) message).getT()), imageGetter, null));
        } else {
            messageText.setText(Html.fromHtml(stripHtmlText(message.getBody()), imageGetter, null));
            timestampText.setText(getTimeStampString());
        }

        // Operator bubbles sit on the left, with the margin on the right and the left arrow shown;
        // user bubbles mirror this.
        if (message.isFromOperator()) {
            messageText.setBackgroundColor(operatorBackgroundColor);
            root.setGravity(Gravity.LEFT);
            root.setPadding(0, 0, bubbleMargin, 0);
            arrowLeft.setVisibility(View.VISIBLE);
            arrowRight.setVisibility(View.INVISIBLE);
        } else {
            messageText.setBackgroundColor(userBackgroundColor);
            root.setGravity(Gravity.RIGHT);
            root.setPadding(bubbleMargin, 0, 0, 0);
            arrowRight.setVisibility(View.VISIBLE);
            arrowLeft.setVisibility(View.INVISIBLE);
        }
    }

    private String stripHtmlText(String text) {
        // Removes the paragraph tags and newlines that Html.toHtml wraps around text, so the
        // message renders without extra paragraph spacing.
        return text.replace("<p dir=\"ltr\">", "").replace("</p>", "").replace("<p>", "").replace("\n", "");
    }

    private String getTimeStampString() {
        LocalDateTime timestamp = message.getTimestamp();
        DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm:ss");
        // The time, for example 14:05:09, fills a format string: the received resource for
        // operator messages, otherwise the label of the user message's state. Non-operator
        // messages must therefore be UserMessage.
        return String.format(message.isFromOperator() ? getContext().getString(R.string.received) : ((UserMessage)message).getMessageState().getLabel(context),
                timestamp.toString(formatter));
    }

    public Context getContext() {
        return context;
    }

    public int getResourceID() {
        return resourceID;
    }


    public static MessageBubble from(XMPPMessage message, Context context, int resourceID, Html.ImageGetter imageGetter) {
        // States other than these three yield null.
        switch (message.currentState()) {
            case TYPING:
                return new MessageTypingBubble(message, context, resourceID, imageGetter);
            case SENT:
                return new MessageSentBubble(message, context, resourceID, imageGetter);
            case ARRIVED:
                return new MessageReceivedBubble(message, context, resourceID, imageGetter);
        }
        return null;
    }


    public abstract MessageBubble transitionFrom(XMPPMessage message);
}
