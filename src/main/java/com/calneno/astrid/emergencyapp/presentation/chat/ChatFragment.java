/*
 * Runs the chat screen: a message list, an input field with a send button, and an icon panel shown
 * in place of the soft keyboard. Messages from the chat service are observed from construction
 * until onDestroy and handed to the adapter on the main thread, and complete operator messages are
 * acknowledged. Each edit of the input is converted to HTML and sent as a typing update, while the
 * input filter and inputFieldNotFull keep the HTML length under the service's limit. A global
 * layout listener measures the keyboard and resizes the icon panel to match it.
 */
package com.calneno.astrid.emergencyapp.presentation.chat;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.application.chat.ChatService;
import com.calneno.astrid.emergencyapp.application.icon.IconService;
import com.calneno.astrid.emergencyapp.domain.chaticon.ChatIcon;
import com.calneno.astrid.emergencyapp.domain.chaticon.ChatIconRepository;
import com.calneno.astrid.emergencyapp.infrastructure.Keyboard;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnNext;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnNextOrOnError;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPMessage;
import com.calneno.astrid.emergencyapp.presentation.MainActivityFragment;

import org.apache.commons.lang3.StringUtils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

public class ChatFragment extends MainActivityFragment implements ChatIconsGridAdapter.KeyClickListener {

    private static final String TAG = "ChatFragment";
    private EditText userInputField;
    private ListView chatView;
    private Button sendButton;
    private ToggleButton switchKeyboardButton;
    private ChatService chatService;
    private IconService iconService;
    private ChatIconRepository chatIconRepository;
    private UserInputFilter inputFilter;
    /**
     * Receives the HTML of the input after every edit; its subscriber forwards only non-empty text
     * to the service as a typing update.
     */
    private PublishSubject<String> typingMessageSubject;
    private ChatAdapter chatAdapter;
    private Subscription chatMessagesSubscription;
    private LinearLayout parentLayout;
    private LinearLayout chatIconsParentLayout;
    private View chatIconsView;
    /**
     * Current icon panel height in pixels; it starts at the keyboard_height dimension and is
     * replaced by each newly measured keyboard height.
     */
    private int chatIconsPanelHeight;

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Only a non-empty field is sent, as HTML so inserted icon images are kept; clearing
            // the field afterwards fires the text watcher again.
            if (!StringUtils.isEmpty(userInputField.getText().toString())) {
                chatService.sendMessage(Html.toHtml(userInputField.getText()));
                userInputField.setText("");
            }
        }
    };
    private View.OnClickListener switchKeyboardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The checked state selects the icon panel; unchecking brings back the keyboard,
            // focused on the field.
            if (switchKeyboardButton.isChecked()) {
                showChatIconsPanel();
            } else {
                hideChatIconsPanel();
                focusInputField();
            }
        }
    };
    private TextWatcher userInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the whole field, not just the changed part, so each update carries the full
            // current text.
            typingMessageSubject.onNext(Html.toHtml(userInputField.getText()));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public ChatFragment(Context context, ChatService chatService, IconService iconService, ChatIconRepository chatIconRepository) {
        this.chatService = chatService;
        this.iconService = iconService;
        this.chatIconRepository = chatIconRepository;

        // The adapter is built here rather than in onCreateView, so messages that arrive before
        // the view exists are still collected.
        chatAdapter = new ChatAdapter(context, R.layout.fancy_chat_item, iconService.imageGetter());
        typingMessageSubject = PublishSubject.create();
        typingMessageSubject.subscribe(new JustOnNext<String>() {
            @Override
            public void onNext(String text) {
                if(!StringUtils.isEmpty(text)) {
                    chatService.sendTypingMessage(text);
                }
            }
        });
        // Subscribing in the constructor ties the stream to the fragment object; it is released
        // only in onDestroy.
        observeOperatorMessages(chatService);
    }

    private void hideChatIconsPanel() {
        chatIconsParentLayout.setVisibility(View.GONE);
    }

    private void showChatIconsPanel() {
        // The panel is made visible only after a delay of 100 following the request to hide the
        // keyboard.
        Keyboard.hide(getActivity());
        Utilities.postDelayed(new Runnable() {
            @Override
            public void run() {
                chatIconsParentLayout.setVisibility(View.VISIBLE);
            }
        }, 100);
    }

    private void observeOperatorMessages(final ChatService chatService) {
        chatMessagesSubscription = chatService.getMessages()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new JustOnNextOrOnError<XMPPMessage>() {
                    @Override
                    public void onNext(XMPPMessage message) {
                        // Messages that arrive while disconnected are dropped, neither shown nor
                        // confirmed.
                        if (chatService.isConnected()) {
                            chatAdapter.processMessage(message);
                            // Only finished operator messages are confirmed; partial typing
                            // updates and the user's own messages are not.
                            if (message.isFromOperator() && !message.isPartial()) {
                                chatService.confirmOperatorMessageReceived(message);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Utilities.LogError(TAG, "Error when receiving a message", throwable);
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utilities.LogInfo(TAG, "Chat enabled");
    }

    @Override
    public void onResume() {
        super.onResume();
        Utilities.LogInfo(TAG, "onResume");
        // Focus and keyboard are requested after a delay of 100 rather than directly in onResume.
        Utilities.postDelayed(new Runnable() {
            @Override
            public void run() {
                focusInputField();
            }
        }, 100);
        // This only disables the button; enabling happens through enableMessageSending.
        if (!chatService.isConnected()) {
            sendButton.setEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the message stream opened in the constructor; after this no message reaches the
        // adapter.
        chatMessagesSubscription.unsubscribe();
    }

    @Override
    public void onPause() {
        super.onPause();
        Keyboard.hide(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        chatView = view.findViewById(R.id.chat_view);
        chatView.setAdapter(chatAdapter);

        userInputField = view.findViewById(R.id.userInputField);
        userInputField.addTextChangedListener(userInputWatcher);
        // The filter reads the service's character limit once, when the view is created.
        inputFilter = new UserInputFilter(chatService);
        userInputField.setFilters(new InputFilter[]{inputFilter});
        sendButton = view.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(sendClickListener);

        switchKeyboardButton = view.findViewById(R.id.keyboard_switch_button);
        switchKeyboardButton.setOnClickListener(switchKeyboardClickListener);
        chatIconsParentLayout = view.findViewById(R.id.chat_icons_parent);
        // Must be inflated before buildChatIconsView, which looks up the grid inside it and adds
        // it to the panel.
        chatIconsView = getActivity().getLayoutInflater().inflate(R.layout.emoticons_popup, null);
        parentLayout = view.findViewById(R.id.list_parent);
        // Runs before checkKeyboardHeight, so the panel already has its default height when the
        // first layout pass compares against it.
        buildChatIconsView();
        checkKeyboardHeight(parentLayout);
        setUserInputClickListener();
        return view;
    }

    private void focusInputField() {
        userInputField.requestFocus();
        Keyboard.show(getActivity());
    }

    private void buildChatIconsView() {
        ChatIconsGridAdapter chatIconsAdapter = new ChatIconsGridAdapter(getActivity().getApplicationContext(),chatIconRepository.getChatIcons(), this, iconService);
        GridView gridView = chatIconsView.findViewById(R.id.icons_grid);
        gridView.setAdapter(chatIconsAdapter);
        chatIconsParentLayout.addView(chatIconsView);
        // Default height, used until a real keyboard height has been measured.
        int defaultKeyboardHeight = (int) getResources().getDimension(R.dimen.keyboard_height);
        changeChatIconsPanelHeight(defaultKeyboardHeight);
    }

    private void changeChatIconsPanelHeight(int height) {
        chatIconsPanelHeight = height;
        // New LinearLayout params replace the panel's old ones, giving it full width and the
        // stored height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, chatIconsPanelHeight);
        chatIconsParentLayout.setLayoutParams(lp);
    }

    private void checkKeyboardHeight(final View parentLayout) {
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Layout passes can arrive while the fragment has no activity; they are
                        // skipped because the resource and window lookups below need one.
                        if (getActivity() != null) {
                            Rect r = new Rect();
                            parentLayout.getWindowVisibleDisplayFrame(r);
                            int screenHeight = parentLayout.getRootView().getHeight();
                            // This is the space below the visible window frame; with the keyboard
                            // open it includes the keyboard and any on-screen navigation bar.
                            int heightDifference = screenHeight - (r.bottom);
                            int minimumKeyboardHeight = getMinimumKeyboardHeight();
                            int menuBarHeight = getMenuKeyBarHeight();
                            if (menuBarHeight > 0) {
                                heightDifference = heightDifference - menuBarHeight;
                            }
                            // Example: a root height of 1920, a frame bottom of 1100 and a bar of
                            // 126 give 694. If that exceeds the minimum and differs from the panel
                            // height, the panel becomes 694 high; if it equals the panel height,
                            // the panel is hidden instead. Differences at or below the minimum
                            // change nothing.
                            if (heightDifference > minimumKeyboardHeight) {
                                if (heightDifference != chatIconsPanelHeight) {
                                    changeChatIconsPanelHeight(heightDifference);
                                } else {
                                    hideChatIconsPanel();
                                }
                            }
                        }
                    }
                }
        );
    }

    private int getMinimumKeyboardHeight() {
        return (int) getActivity().getResources().getDimension(R.dimen.minimum_keyboard_height);
    }

    /** Height of the on-screen navigation bar: real display height minus usable height. */
    private int getMenuKeyBarHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        int usableHeight = dm.heightPixels;
        display.getRealMetrics(dm);
        int realHeight = dm.heightPixels;
        // Example: a real height of 1920 and a usable height of 1794 give 126; a display without
        // such a bar gives 0.
        if (realHeight > usableHeight)
            return realHeight - usableHeight;

        return 0;
    }

    @Override
    public void chatIconClicked(ChatIcon chatIcon) {
        try {
            // Icons are added only while the HTML length is still under the limit; the input
            // filter checks the result again.
            if (inputFieldNotFull()) {
                int start = userInputField.getSelectionStart();
                int end = userInputField.getSelectionEnd();
                Editable inputEditable = userInputField.getText();
                String htmlIcon = chatIcon.getHtmlDescription();

                // With no selection the icon is inserted at the cursor; otherwise it replaces the
                // selected text. Its HTML is rendered through the image getter, so it appears as
                // an image span.
                if (start == end) {
                    inputEditable.insert(start, Html.fromHtml(htmlIcon, iconService.imageGetter(), null));
                } else {
                    inputEditable.replace(start, end, Html.fromHtml(htmlIcon, iconService.imageGetter(), null));
                }
            }
        } catch (Exception exception) {
            // Any failure while inserting is logged, and the click is otherwise ignored.
            Log.e(getTag(), exception.toString());
        }
    }

    private boolean inputFieldNotFull() {
        // Length is measured on the HTML form, the same form that is sent, so icons count as the
        // service measures their HTML.
        return chatService.getMessageLength(Html.toHtml(userInputField.getText())) < chatService.getMessageCharLimit();
    }

    private void setUserInputClickListener() {
        userInputField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field returns to the keyboard, so the toggle is unchecked to match
                // the hidden panel.
                switchKeyboardButton.setChecked(false);
                hideChatIconsPanel();
            }
        });
    }

    public void enableMessageSending() {
        // sendButton exists only after onCreateView, so earlier calls have no effect; onResume may
        // disable the button again when the service is not connected.
        if(sendButton != null) {
            sendButton.setEnabled(true);
        }
    }

    public void disableMessageSending() {
        // This can also be called before onCreateView has set sendButton.
        if(sendButton != null) {
            sendButton.setEnabled(false);
        }
    }
}
