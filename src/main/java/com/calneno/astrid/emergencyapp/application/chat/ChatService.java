/*
 * Runs the user's side of an XMPP chat with an operator. openSession logs in with retries.
 * Incoming chat messages become operator typing or final messages on messageSubject. Custom
 * feature IQ packets go to featureSubject, whose handlers open or close the chat, switch media
 * upload and answer with result IQs. Outgoing text goes out as typing updates that share one
 * message ID until sendMessage sends the final message and clears that ID. chatOpened gates all
 * sending, and listener callbacks run on the Android main thread.
 */
package com.calneno.astrid.emergencyapp.application.chat;

import be.calneno.android.eaf.xmpp.application.XMPPIsolateService;
import be.calneno.android.eaf.xmpp.domain.ConnectionStatus;
import be.calneno.android.eaf.xmpp.infrastructure.smack.Message;

import com.calneno.astrid.emergencyapp.domain.SessionRepository;
import com.calneno.astrid.emergencyapp.domain.chat.OperatorMessage;
import com.calneno.astrid.emergencyapp.domain.chat.OperatorTypingMessage;
import com.calneno.astrid.emergencyapp.domain.chat.RTTEventType;
import com.calneno.astrid.emergencyapp.domain.chat.UserMessage;
import com.calneno.astrid.emergencyapp.domain.chat.UserTypingMessage;
import com.calneno.astrid.emergencyapp.domain.chaticon.ChatIconParser;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnCompleteOrOnError;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnError;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnNext;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnNextOrOnError;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPAstridConfig;
import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPFeature;
import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPFeatureFilter;
import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPMessage;
import com.calneno.astrid.emergencyapp.presentation.call.HomeFragment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.joda.time.LocalDateTime;

import rx.Notification;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class ChatService {

    /**
     * Single listener, replaced by addChatSessionListener; callbacks read it at event time, so a
     * later replacement takes effect on the next event.
     */
    private volatile ChatSessionListener chatSessionListener;
    private volatile PhotoVideoSessionListener mediaUploadSessionListener;
    /**
     * Kept so setupDisconnectionHandler can drop the previous status subscription before adding a
     * new one after each successful login, otherwise every reopen would add another set of
     * disconnection callbacks.
     */
    private Subscription disconnectionHandlerSubscription;

    private static String TAG = "ChatService";
    private ChatIconParser chatIconParser;
    private XMPPIsolateService xmppIsolateService;
    private SessionRepository sessionRepository;
    /**
     * Created once in the constructor and never recreated, so the handlers subscribed there
     * survive setupCleanXMPPConnection; as a hot subject, packets emitted before a subscriber
     * attaches are not replayed to it.
     */
    private PublishSubject<XMPPFeature> featureSubject;
    private PublishSubject<XMPPMessage> messageSubject;

    /**
     * Both ids are derived in openSession from the lowercased session id, e.g. "ABC" gives userId
     * "abc" and operatorId "abc.intern"; every outgoing packet builds its JIDs from them, so
     * sending needs openSession to have run first.
     */
    private String userId;
    private String operatorId;
    /**
     * True from the start of openSession until its retry chain completes or fails;
     * tryToReopenSession reads it to avoid starting a second chain.
     */
    private boolean ongoingSessionOpeningRetrial = false;
    /**
     * Set only when a setChat/on request arrives while a chat listener is registered, and cleared
     * by setChat/off; all user sending and tryToReopenSession do nothing while it is false.
     */
    private boolean chatOpened = false;
    /**
     * Message ID shared by the typing updates and the final message of one user message; an empty
     * value means the next typing update starts a new message.
     */
    private String userMessageID;

    /**
     * Only reported through getMessageCharLimit; this class does not cut or reject longer text.
     */
    private static final int MESSAGE_MAX_LENGTH = 230;

    public ChatService(XMPPIsolateService xmppIsolateService, ChatIconParser chatIconParser, SessionRepository sessionRepository) {
        this.xmppIsolateService = xmppIsolateService;
        this.chatIconParser = chatIconParser;
        this.sessionRepository = sessionRepository;

        // Makes "query" IQs in the feature namespace parse into XMPPFeature, which
        // addFeaturesListener relies on when it casts incoming packets.
        this.xmppIsolateService.addIQProvider("query", XMPPAstridConfig.FEATURE_XMLNS, XMPPFeature.class);
        featureSubject = PublishSubject.create();
        messageSubject = PublishSubject.create();

        // Feature handlers are wired once here, before any connection exists, because they listen
        // on the long-lived featureSubject rather than on a connection.
        setupFeatureHandshakingProtocol();
    }

    /**
     * Recreates the underlying connection and subscribes afresh to its message stream and feature
     * packets; openSession calls this on every login attempt, including retries.
     */
    public void setupCleanXMPPConnection() {
        xmppIsolateService.recreate();
        final ChatService activeChatService = this;
        xmppIsolateService.getMessages().observeOn(AndroidSchedulers.mainThread()).subscribe(new JustOnNextOrOnError<Message>() {
            @Override
            public void onNext(Message xmppMessage) {
                // Any incoming chat message also reports the chat as enabled to the listener, but
                // unlike the setChat/on handler it does not set chatOpened.
                chatSessionListener.operatorEnabledChat(activeChatService);
                try {
                    // A message is treated as a typing (real-time text) update when
                    // isPartialMessage finds the marker extension; a conversion failure is logged
                    // and that message is dropped.
                    XMPPMessage message = isPartialMessage(xmppMessage) ? OperatorTypingMessage.from(xmppMessage) : OperatorMessage.from(xmppMessage);
                    messageSubject.onNext(message);
                } catch (Exception e) {
                    Utilities.LogError(TAG, "Error when converting a message", e);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Utilities.LogError(TAG, "Error when receiving a message", throwable);
            }
        });
        addFeaturesListener();
    }

    /**
     * Returns true as soon as any DefaultPacketExtension carries a value for element "t"; a
     * message with no extensions, or only other extension types, counts as a full message.
     */
    private boolean isPartialMessage(Message xmppMessage) {
        List<PacketExtension> packetExtensions = xmppMessage.getExtensions();
        if (packetExtensions.isEmpty()) return false;

        for (PacketExtension packetExtension : packetExtensions) {
            if ((packetExtension instanceof DefaultPacketExtension) && ((DefaultPacketExtension) packetExtension).getValue("t") != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so concurrent calls do not interleave the id assignments. The chain is cached,
     * so the internal subscription below and the caller's subscription share one run of login
     * attempts instead of each triggering a login.
     */
    public synchronized Observable<Void> openSession(String sessionId) {
        ongoingSessionOpeningRetrial = true;
        this.userId = sessionId.toLowerCase();
        this.operatorId = sessionId.toLowerCase() + ".intern";

        final Observable<Void> openSessionObservable = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                setupCleanXMPPConnection();
                // Login uses the user id as both username and password.
                xmppIsolateService.login(userId, userId).subscribe(subscriber);
            }
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(storedSessionIsStillValid())
                .cache();

        // Completion installs the disconnection handler and clears the retrial flag; final failure
        // reports the session as ended.
        openSessionObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new JustOnCompleteOrOnError<Void>() {
            @Override
            public void onCompleted() {
                setupDisconnectionHandler();
                if (chatSessionListener != null) chatSessionListener.userAndOperatorAreConnected();
                ongoingSessionOpeningRetrial = false;
            }

            @Override
            public void onError(Throwable e) {
                Utilities.LogError(TAG, "Fully stopped XMPP login retrials", e);
                if (chatSessionListener != null) chatSessionListener.sessionIsEnded();
                ongoingSessionOpeningRetrial = false;
            }
        });
        return openSessionObservable;
    }


    private void addFeaturesListener() {
        xmppIsolateService.addCustomPacketListener(new PacketListener() {
                                                      @Override
                                                      public void processPacket(Packet packet) {
                                                          if (xmppIsolateService.isActive()) {
                                                              featureSubject.onNext((XMPPFeature) packet);
                                                          }
                                                      }
                                                  }
                , new XMPPFeatureFilter());
    }

    /**
     * retryCount lives in the returned function, so each openSession call gets a fresh count. With
     * ++retryCount < 10, errors 1 to 9 each schedule a resubscription after 3 seconds, and the
     * 10th error is passed on, giving at most 10 login attempts; an invalid stored session ends
     * retrying at once.
     */
    Func1<Observable<? extends Notification<?>>, Observable<?>> storedSessionIsStillValid() {
        return new Func1<Observable<? extends Notification<?>>, Observable<?>>() {
            private final int MAX_RETRIES = 10;
            private final int retryDelay = 3;
            private int retryCount = 0;

            @Override
            public Observable<?> call(Observable<? extends Notification<?>> observable) {
                return observable.flatMap(new Func1<Notification<?>, Observable<?>>() {
                    @Override
                    public Observable<?> call(Notification notification) {
                        if (++retryCount < MAX_RETRIES && sessionRepository.isSessionValid()) {
                            return Observable.timer(retryDelay, TimeUnit.SECONDS);
                        }
                        return Observable.error(notification.getThrowable());
                    }
                });
            }
        };
    }

    /**
     * Every status other than CONNECTED counts as a disconnection: LOCAL_PEER_DISCONNECTED is
     * reported as the user being disconnected, anything else as the operator being disconnected,
     * and an error on the status stream ends the session.
     */
    private void setupDisconnectionHandler() {
        if (disconnectionHandlerSubscription != null)
            disconnectionHandlerSubscription.unsubscribe();
        disconnectionHandlerSubscription = xmppIsolateService.getStatuses()
                .filter(disconnectedStatuses())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new JustOnNextOrOnError<ConnectionStatus>() {
                    @Override
                    public void onNext(ConnectionStatus statusCode) {
                        Utilities.LogInfo(TAG, "Notified disconnection: " + statusCode.toString());
                        if (ConnectionStatus.LOCAL_PEER_DISCONNECTED.equals(statusCode)) {
                            if (chatSessionListener != null) chatSessionListener.userIsDisconnected();
                        } else {
                            if (chatSessionListener != null) chatSessionListener.operatorIsDisconnected();
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        if (chatSessionListener != null) chatSessionListener.sessionIsEnded();
                        Utilities.LogError(TAG, "CHAT CONNECTION error", error);
                    }
                });
    }

    private void setupFeatureHandshakingProtocol() {
        final ChatService activeChatService = this;
        featureSubject
                .filter(openChatRequests())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new JustOnNext<XMPPFeature>() {
                    @Override
                    public void onNext(XMPPFeature feature) {
                        if (chatSessionListener != null) {
                            chatSessionListener.operatorEnabledChat(activeChatService);
                            chatOpened = true;
                        }
                        // The request is acknowledged with a result under its own packet ID even
                        // when no listener is registered and chatOpened stays false.
                        sendFeature(feature.getPacketID(), "setChatReceived", "OK", null, IQ.Type.result);
                    }
                });

        featureSubject
                .filter(closeChatRequests())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new JustOnNext<XMPPFeature>() {
                    @Override
                    public void onNext(XMPPFeature feature) {
                        // A close request is handled and acknowledged only while the chat is open,
                        // so a repeated close is ignored without an answer.
                        if (chatOpened) {
                            if (chatSessionListener != null) chatSessionListener.sessionIsEnded();
                            sendFeature(feature.getPacketID(), "setChatReceived", "OK", null, IQ.Type.result);
                            chatOpened = false;
                        }
                    }
                });

        featureSubject
                .filter(activateShowMediaRequests())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new JustOnNext<XMPPFeature>() {
                    @Override
                    public void onNext(XMPPFeature feature) {
                        // Upload permission is also kept in a static flag on HomeFragment, which
                        // is set even when no media listener is registered.
                        HomeFragment.UserMediaUploadEnabled = true;
                        if (mediaUploadSessionListener != null)
                            mediaUploadSessionListener.uploadMediaActivated();
                        sendFeature(feature.getPacketID(), "setUploadMediaReceived", "OK", null, IQ.Type.result);

                    }
                });

        featureSubject
                .filter(deactivateShowMediaRequests())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new JustOnNext<XMPPFeature>() {
                    @Override
                    public void onNext(XMPPFeature feature) {
                        HomeFragment.UserMediaUploadEnabled = false;
                        if (mediaUploadSessionListener != null)
                            mediaUploadSessionListener.uploadMediaDeactivated();
                        sendFeature(feature.getPacketID(), "setUploadMediaReceived", "OK", null, IQ.Type.result);

                    }
                });
    }

    /**
     * The first update after an empty ID generates a new ID and is sent as eventTypeNew; later
     * updates reuse that ID as eventTypeReset, resending the full current text each time.
     */
    public void sendTypingMessage(String rawMessage) {
        if (chatOpened) {
            RTTEventType eventType = RTTEventType.eventTypeReset;
            if(StringUtils.isEmpty(userMessageID)) {
                 userMessageID = XMPPMessage.generateUniqueId();
                 eventType = RTTEventType.eventTypeNew;
            }

            final UserTypingMessage bubbleMessage = new UserTypingMessage(
                    userId + XMPPAstridConfig.COMMON_JID_EXTENSION,
                    operatorId + XMPPAstridConfig.COMMON_JID_EXTENSION,
                    rawMessage,
                    userMessageID,
                    eventType);
            xmppIsolateService.send(bubbleMessage.toMessageWithEncodedBody(chatIconParser)).observeOn(Schedulers.io()).subscribe(new JustOnNextOrOnError<Boolean>() {
                @Override
                public void onNext(Boolean result) {
                    // The local echo is emitted only if userMessageID still matches; once
                    // sendMessage has cleared or a new message has replaced the ID, a late typing
                    // result is dropped so it cannot overwrite the final bubble.
                    if(bubbleMessage.getPacketID().equals(userMessageID)) messageSubject.onNext(bubbleMessage);
                }

                @Override
                public void onError(Throwable error) {
                    Utilities.LogError(TAG, "CHAT MESSAGE SENDING error", error);
                }
            });
        }
    }

    /**
     * Reuses the ID started by typing updates, so the final message carries the same ID as its
     * typing bubble; without prior typing a new ID is generated.
     */
    public void sendMessage(String rawMessage) {
        if (chatOpened) {

            if(StringUtils.isEmpty(userMessageID)) {
                userMessageID = XMPPMessage.generateUniqueId();
            }

            doSendUserMessage(rawMessage);

            // Cleared right after sending so the next typing update starts a new message; the
            // asynchronous acknowledgement uses the captured message, not this field.
            userMessageID = "";
         }
    }

    private void doSendUserMessage(String rawMessage) {
        if (chatOpened) {
            final UserMessage bubbleMessage = new UserMessage(
                    userId + XMPPAstridConfig.COMMON_JID_EXTENSION,
                    operatorId + XMPPAstridConfig.COMMON_JID_EXTENSION,
                    rawMessage, LocalDateTime.now(),
                    userMessageID);
            // The message is shown locally before delivery is confirmed, and the same object is
            // emitted again once its received time is set.
            messageSubject.onNext(bubbleMessage);

            // After sending, waits for the operator's first messageReceived set IQ for this packet
            // ID, then answers it with a result under the same packet ID.
            xmppIsolateService.send(bubbleMessage.toMessageWithEncodedBody(chatIconParser))
                    .flatMap(toFeatures())
                    .filter(userMessageReceived(bubbleMessage))
                    .take(1)
                    .observeOn(Schedulers.io()).subscribe(new JustOnNextOrOnError<XMPPFeature>() {
                @Override
                public void onNext(XMPPFeature feature) {
                    sendFeature(feature.getPacketID(), "messageReceived", "OK", null, IQ.Type.result);
                    bubbleMessage.receivedOn(LocalDateTime.now());
                    messageSubject.onNext(bubbleMessage);
                }

                @Override
                public void onError(Throwable error) {
                    Utilities.LogError(TAG, "CHAT MESSAGE SENDING error", error);
                }
            });
        }
    }

    /**
     * Matches the operator's acknowledgement by its id field, which carries the user message's
     * packet ID, not by the IQ's own packet ID.
     */
    private Func1<XMPPFeature, Boolean> userMessageReceived(final UserMessage userMessage) {
        return new Func1<XMPPFeature, Boolean>() {
            @Override
            public Boolean call(XMPPFeature feature) {
                return feature.getAction().equals("messageReceived") &&
                        feature.getType().equals(IQ.Type.set) &&
                        feature.getId().equals(userMessage.getPacketID());
            }
        };
    }

    /**
     * Used for new requests such as confirmOperatorMessageReceived: no packet ID is set here,
     * unlike the overload below.
     */
    public void sendFeature(String action, String mode, String id, IQ.Type type) {
        final XMPPFeature feature = new XMPPFeature();
        feature.setFrom(userId + XMPPAstridConfig.COMMON_JID_EXTENSION);
        feature.setTo(operatorId + XMPPAstridConfig.COMMON_JID_EXTENSION);
        feature.setType(type);
        feature.setAction(action);
        feature.setMode(mode);
        feature.setId(id);
        feature.setTimestamp(LocalDateTime.now());
        xmppIsolateService.send(feature);
    }

    /**
     * Used for answers: copying the incoming packet ID lets the operator pair the result with its
     * request.
     */
    public void sendFeature(String packetId, String action, String mode, String id, IQ.Type type) {
        final XMPPFeature feature = new XMPPFeature();
        feature.setPacketID(packetId);
        feature.setFrom(userId + XMPPAstridConfig.COMMON_JID_EXTENSION);
        feature.setTo(operatorId + XMPPAstridConfig.COMMON_JID_EXTENSION);
        feature.setType(type);
        feature.setAction(action);
        feature.setMode(mode);
        feature.setId(id);
        feature.setTimestamp(LocalDateTime.now());
        xmppIsolateService.send(feature);
    }

    /**
     * Returns the subject itself; subscribers get only later messages, emitted from the main
     * thread for incoming messages and from an I/O thread for send confirmations.
     */
    public Observable<XMPPMessage> getMessages() {
        return messageSubject;
    }

    private Func1<XMPPFeature, Boolean> openChatRequests() {
        return new Func1<XMPPFeature, Boolean>() {
            @Override
            public Boolean call(XMPPFeature feature) {
                return feature.getAction().equals("setChat") && feature.getMode().equals("on");
            }
        };
    }

    private Func1<XMPPFeature, Boolean> closeChatRequests() {
        return new Func1<XMPPFeature, Boolean>() {
            @Override
            public Boolean call(XMPPFeature feature) {
                return feature.getAction().equals("setChat") && feature.getMode().equals("off");
            }
        };
    }

    private Func1<XMPPFeature, Boolean> activateShowMediaRequests() {
        return new Func1<XMPPFeature, Boolean>() {
            @Override
            public Boolean call(XMPPFeature feature) {
                return feature.getAction().equals("setUploadMedia") && feature.getMode().equals("on");
            }
        };
    }

    private Func1<XMPPFeature, Boolean> deactivateShowMediaRequests() {
        return new Func1<XMPPFeature, Boolean>() {
            @Override
            public Boolean call(XMPPFeature feature) {
                return feature.getAction().equals("setUploadMedia") && feature.getMode().equals("off");
            }
        };
    }

    /**
     * Ignores the send result and switches to the shared feature stream, so the acknowledgement
     * filter only sees feature packets emitted after the send result arrives.
     */
    private Func1<Boolean, Observable<XMPPFeature>> toFeatures() {
        return new Func1<Boolean, Observable<XMPPFeature>>() {
            @Override
            public Observable<XMPPFeature> call(Boolean result) {
                return featureSubject;
            }
        };
    }

    private Func1<ConnectionStatus, Boolean> disconnectedStatuses() {
        return new Func1<ConnectionStatus, Boolean>() {
            @Override
            public Boolean call(ConnectionStatus statusCode) {
                return !ConnectionStatus.CONNECTED.equals(statusCode);
            }
        };
    }

    public boolean isConnected() {
        return xmppIsolateService.isConnected();
    }

    /**
     * Measures the text after chatIconParser.parseText, so the count can differ from the raw
     * string length; compare it with getMessageCharLimit.
     */
    public int getMessageLength(String rawMessage) {
        return chatIconParser.parseText(rawMessage).length();
    }

    /**
     * Only acts while chatOpened. Opens a new session when none is running, the stored session is
     * valid and there is no connection; if connected it only probes the remote peer, and otherwise
     * it just logs why nothing was done.
     */
    public void tryToReopenSession() {
        if(chatOpened) {
            Utilities.LogInfo(TAG, "Trying to open session");
            if (!ongoingSessionOpeningRetrial && sessionRepository.isSessionValid() && !isConnected()) {
                openSession(sessionRepository.getStoredSessionId()).subscribe(new JustOnError<Void>() {
                    @Override
                    public void onError(Throwable e) {
                        Utilities.LogError(TAG, "Fully stopped opening session", e);
                    }
                });
            } else if (isConnected()) {
                Utilities.LogInfo(TAG, "but there was an active session already");
                checkIfSessionIsStillAvailable();
            } else if (ongoingSessionOpeningRetrial) {
                Utilities.LogInfo(TAG, "but there is a retrial going on");
            } else {
                Utilities.LogInfo(TAG, "but there was no active session");
            }
        }
    }

    public void setMediaUploadSessionListener(PhotoVideoSessionListener listener) {
        this.mediaUploadSessionListener = listener;
    }

    public void pause() {
        Utilities.LogInfo(TAG, "Manually PAUSING chat");
        xmppIsolateService.pause();
    }

    public void stop() {
        Utilities.LogInfo(TAG, "Manually STOPPING chat");
        xmppIsolateService.terminate();
    }

    /**
     * Sends a set IQ whose id is the operator message's packet ID, the same shape that
     * userMessageReceived expects from the operator for user messages.
     */
    public void confirmOperatorMessageReceived(XMPPMessage message) {
        sendFeature("messageReceived", "OK", message.getPacketID(), IQ.Type.set);
    }

    /**
     * Replaces any previous listener; only one is held.
     */
    public void addChatSessionListener(ChatSessionListener listener) { this.chatSessionListener = listener; }

    public Observable<XMPPFeature> getFeatures() {
        return featureSubject;
    }

    public void checkIfSessionIsStillAvailable() {
        xmppIsolateService.checkRemotePeerAvailable();
    }

    public int getMessageCharLimit() {
        return MESSAGE_MAX_LENGTH;
    }
}
