/*
 * Handles the data side of an emergency call. It asks a REST resource for a route session per SIM,
 * opens an XMPP chat session with each returned session ID, then streams location updates and, for
 * the first SIM, answers alarm-sound requests. When a session cannot be created or opened, the
 * user's data and location are sent by SMS instead. It also passes call started, canceled and
 * ended events to a CallListener, and receives the ended event from AstridPhoneStateManager.
 * Session answers are cached observables, so the several subscribers of one answer share a single
 * request.
 */
package com.calneno.astrid.emergencyapp.application.call;

import android.location.Location;
import android.util.Log;

import com.calneno.astrid.emergencyapp.application.SoundService;
import com.calneno.astrid.emergencyapp.application.UserService;
import com.calneno.astrid.emergencyapp.application.chat.ChatService;
import com.calneno.astrid.emergencyapp.application.location.LocationService;
import com.calneno.astrid.emergencyapp.application.sms.SMSService;
import com.calneno.astrid.emergencyapp.domain.SessionRepository;
import com.calneno.astrid.emergencyapp.domain.User;
import com.calneno.astrid.emergencyapp.domain.call.CallOption;
import com.calneno.astrid.emergencyapp.infrastructure.AstridPhoneStateManager;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnCompleteOrOnError;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnError;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnNext;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.calneno.astrid.emergencyapp.infrastructure.rest.call.CreateRouteSetSessionResource;
import com.calneno.astrid.emergencyapp.infrastructure.rest.call.CreateRouteSetSessionSessionAnswer;
import com.calneno.astrid.emergencyapp.presentation.call.CallListener;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CallService implements AstridPhoneStateManager.Listener {

    private static final String TAG = "CallService";

    private CreateRouteSetSessionResource createRouteSetSessionResource;
    private UserService userService;
    private LocationService locationService;
    private SMSService smsService;
    private ChatService chatService, chatServiceSim2;
    private SoundService soundService;
    private SessionRepository sessionRepository, sessionRepositorySim2;
    private CallListener callListener;
    private AstridPhoneStateManager astridPhoneStateManager;

    public CallService(CreateRouteSetSessionResource createRouteSetSessionResource, UserService userService, LocationService locationService, SMSService smsService, ChatService chatService, ChatService chatServiceSim2, SoundService soundService, SessionRepository sessionRepository, SessionRepository sessionRepositorySim2, AstridPhoneStateManager ongoingCallManager) {
        this.createRouteSetSessionResource = createRouteSetSessionResource;
        this.userService = userService;
        this.locationService = locationService;
        this.smsService = smsService;
        this.chatService = chatService;
        this.chatServiceSim2 = chatServiceSim2;
        this.soundService = soundService;
        this.sessionRepository = sessionRepository;
        this.sessionRepositorySim2 = sessionRepositorySim2;
        this.astridPhoneStateManager = ongoingCallManager;

        // The manager may be null at construction; createRouteSetSession fetches it later from
        // BeanProvider and registers this service as its listener then.
        if (ongoingCallManager != null)
            ongoingCallManager.setListener(this);
    }

    /**
     * The listener hears callStarted at once, on the caller's thread. The session work in
     * doManageCallOption runs only when the returned observable is subscribed, and then on the
     * computation scheduler.
     */
    public Observable<String> asyncManageCallOption(final CallOption option) {
        signalCallStarted();
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                doManageCallOption(option).subscribe(subscriber);
            }
        }).subscribeOn(Schedulers.computation());
    }

    public Observable<String> doManageCallOption(final CallOption callOption) {
        // Session IDs and the SMS-sent flag left over from an earlier call are reset before any
        // new session is requested.
        sessionRepository.clearStoredSessionIds();
        sessionRepositorySim2.clearStoredSessionIds();
        smsService.resetSMSSentFlag();
        BeanProvider.beanProvider().locationService().stop();
        locationService.start(false);

        // This answer is subscribed several times: by the SMS fallback, by openSession, by
        // location updates and through the returned session ID. That works because
        // createRouteSetSession caches it.
        final Observable<CreateRouteSetSessionSessionAnswer> sessionAnswer = createRouteSetSession(callOption, false);

        // Covers failure of the session request itself; openSession's onError below covers failure
        // to open the XMPP session.
        sendMSDOverSMSWhenNoSessionAnswer(sessionAnswer, callOption);

        openSession(sessionAnswer, false).subscribe(new JustOnCompleteOrOnError<Void>() {
            @Override
            public void onCompleted() {
                // Location updates and alarm replies start only after the first SIM's XMPP session
                // opens; the second SIM gets location updates only.
                startUpdatingLocation(sessionAnswer);
                startListeningToAlarmRequests();
            }

            @Override
            public void onError(Throwable e) {
                Utilities.LogError(TAG, "When opening XMPP session", e);
                sendMSDOverSMS(callOption);
            }
        });

        // A second session is requested only when the registered user has a second phone number;
        // its ID goes to the Sim2 repository and chat service.
        if (userService.getRegisteredUser().getPhoneNumber2() != null) {
            final Observable<CreateRouteSetSessionSessionAnswer> sessionAnswerSim2 = createRouteSetSession(callOption, true);

            sendMSDOverSMSWhenNoSessionAnswer(sessionAnswerSim2, callOption);

            openSession(sessionAnswerSim2, true).subscribe(new JustOnCompleteOrOnError<Void>() {
                @Override
                public void onCompleted() {
                    startUpdatingLocation(sessionAnswerSim2);
                }

                @Override
                public void onError(Throwable e) {
                    Utilities.LogError(TAG, "When opening XMPP session", e);
                    sendMSDOverSMS(callOption);
                }
            });
        }

        // Only the first SIM's session ID reaches the caller.
        return sessionAnswer.map(toSessionId());
    }

    public Observable<Location> getLatestLocationOrDefault(Location defaultLocation) {
        return locationService.getLatestLocationOrDefault(defaultLocation);
    }

    private void sendMSDOverSMSWhenNoSessionAnswer(Observable<CreateRouteSetSessionSessionAnswer> sessionAnswer, final CallOption callOption) {
        sessionAnswer.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new JustOnError<CreateRouteSetSessionSessionAnswer>() {
                    @Override
                    public void onError(Throwable e) {
                        sendMSDOverSMS(callOption);
                    }
                });
    }

    public Observable<CreateRouteSetSessionSessionAnswer> createRouteSetSession(CallOption callOption, boolean useSecondSim) {
        // This two-argument form always passes isDirectCall as true.
        return createRouteSetSession(callOption, true, useSecondSim);
    }

    public Observable<CreateRouteSetSessionSessionAnswer> createRouteSetSession(final CallOption callOption, final boolean isDirectCall, final boolean useSecondSim) {
        // Without registration there is no account, so the request fails at once. Only the
        // first-SIM request falls back to SMS, so one call does not send it for both SIMs.
        if (!userService.isUserRegistered()) {
            if (!useSecondSim) {
                sendMSDOverSMS(callOption);
            }
            return Observable.error(new IllegalStateException("No available account id"));
        }

        if (astridPhoneStateManager == null) {
            astridPhoneStateManager = BeanProvider.beanProvider().ongoingCallMonitor();
            if (astridPhoneStateManager != null)
                astridPhoneStateManager.setListener(this);
        }

        // The session waits for the latest location, or the default one, and is built from the
        // registered user at that moment. Both the inner and outer observables are cached, so
        // every subscriber reuses one request. If building the location observable throws, the
        // session is requested with a null location instead.
        try {
            return locationService.getLatestLocationOrDefault(locationService.getDefaultLocation())
                    .flatMap(new Func1<Location, Observable<CreateRouteSetSessionSessionAnswer>>() {
                        @Override
                        public Observable<CreateRouteSetSessionSessionAnswer> call(Location location) {
                            User registeredUser = userService.getRegisteredUser();
                            return createRouteSetSessionResource
                                    .createSession(registeredUser, callOption, location, isDirectCall, useSecondSim)
                                    .cache();
                        }
                    }).cache();
        } catch (Exception error) {
            Log.e(TAG, error.toString());

            User registeredUser = userService.getRegisteredUser();

            return createRouteSetSessionResource
                    .createSession(registeredUser, callOption, null, isDirectCall, useSecondSim)
                    .cache();
        }
    }

    private void startUpdatingLocation(Observable<CreateRouteSetSessionSessionAnswer> sessionCache) {
        // The session ID comes from the cached answer, so starting location updates does not
        // trigger a new session request.
        locationService.startLocationUpdates(sessionCache.map(toSessionId()));
    }

    private void startListeningToAlarmRequests() {
        soundService.startReplyingToAlarmRequests();
    }

    /**
     * Sends the SMS on the main thread once a location, or the default one, is available; if
     * building that observable throws, it sends at once with a null location. The user passed is
     * userService.getUser(), which is the temporary copy.
     */
    private void sendMSDOverSMS(final CallOption callOption) {
        try {
            locationService.getLatestLocationOrDefault(locationService.getDefaultLocation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new JustOnNext<Location>() {
                        @Override
                        public void onNext(Location location) {
                            smsService.sendSMS(userService.getUser(), location, userService.getRegistrationTimeStamp(), callOption);
                        }
                    });
        } catch (Exception error) {
            Log.e(TAG, error.toString());

            smsService.sendSMS(userService.getUser(), null, userService.getRegistrationTimeStamp(), callOption);
        }
    }

    /**
     * Stores the session ID in the repository for the chosen SIM before opening that SIM's chat
     * session; the result completes or fails together with the chat session.
     */
    private Observable<Void> openSession(Observable<CreateRouteSetSessionSessionAnswer> sessionAnswerObservable, final boolean useSecondSim) {
        return sessionAnswerObservable
                .map(toSessionId())
                .flatMap(new Func1<String, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(String sessionID) {
                        if (useSecondSim) {
                            sessionRepositorySim2.storeSessionId(sessionID);
                            return chatServiceSim2.openSession(sessionID);
                        } else {
                            sessionRepository.storeSessionId(sessionID);
                            return chatService.openSession(sessionID);
                        }
                    }
                });
    }

    private Func1<CreateRouteSetSessionSessionAnswer, String> toSessionId() {
        return new Func1<CreateRouteSetSessionSessionAnswer, String>() {
            @Override
            public String call(CreateRouteSetSessionSessionAnswer sessionAnswer) {
                return sessionAnswer.getSessionId();
            }
        };
    }

    /**
     * callListener may be unset; each signal is dropped until setCallListener has been called.
     */
    private void signalCallStarted() {
        if (callListener != null)
            callListener.callStarted();
    }

    public void signalCallCanceled() {
        if (callListener != null)
            callListener.callCanceled();
    }

    public void setCallListener(CallListener callListener) {
        this.callListener = callListener;
    }

    /**
     * Called by AstridPhoneStateManager, which has this service registered as its listener.
     */
    @Override
    public void callEnded() {
        if (callListener != null)
            callListener.callEnded();
    }
}
